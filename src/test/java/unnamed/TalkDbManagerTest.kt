/*
 * Stores translation records of two sessions through TalkDbManager, then drops the cached manager
 * and reads them back. It checks that getSelected gives the first record of each session. It
 * checks that getByGroup gives a session's records from the given one on, or none for an unknown
 * id. It also checks that a read-back record matches the stored one, and that deleteAll empties
 * the table.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TalkDbManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = reopen()

    /** A new manager: its session has no cached entities, so records are read back from the table. */
    private fun reopen() = TalkDbManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    private fun store(content: String, session: Long, first: Boolean) = TranslationRecord(null, first, session + content.length,
        session, true, false, true, "cn", "en", content, "t $content", byteArrayOf(1, 2, 3), 0.5f, 0.25f, 2, 7)
        .also { TalkDbManager.insert(app, it) }

    @Test
    fun sessionsGroupByHisDataAndEveryFieldIsStored() {
        val a = listOf(store("a1", 100, true), store("a2", 100, false))
        val b = listOf(store("b1", 200, true), store("b2", 200, false), store("b3", 200, false))
        reopen()
        assertEquals(listOf("a1", "b1"), TalkDbManager.getSelected(app).map { it.content })
        assertEquals(listOf("b1", "b2", "b3"), TalkDbManager.getByGroup(app, b[0].recordId).map { it.content })
        assertEquals(listOf("a1", "a2"), TalkDbManager.getByGroup(app, a[0].recordId).map { it.content })
        // Starting from the second record of session 200 leaves out b1, so a group read begins at
        // the given record rather than at the session's first.
        assertEquals(listOf("b2", "b3"), TalkDbManager.getByGroup(app, b[1].recordId).map { it.content })
        assertEquals(emptyList<TranslationRecord>(), TalkDbManager.getByGroup(app, 999L))

        val back = TalkDbManager.getByGroup(app, a[1].recordId).single()
        assertEquals(a[1].toString(), back.toString())
        assertEquals("en", back.remark)
        assertArrayEquals(byteArrayOf(1, 2, 3), back.original)

        TalkDbManager.deleteAll(app)
        assertEquals(emptyList<TranslationRecord>(), TalkDbManager.getSelected(app))
    }

}
