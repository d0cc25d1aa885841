// Starts the recognition and translation stand-ins (RecognitionServerStub, TranslationServerStub) in their own
// process: java -cp <classpath> unnamed.SpeechStandInsKt [recognitionPort] [translationPort]
// It prints the two addresses; give them to the app's JVM as -Dabtrans.recognition.url / -Dabtrans.translation.url.
package unnamed

fun main(args: Array<String>) {
    val recognition = RecognitionServerStub(args.getOrNull(0)?.toInt() ?: 0).startAndWait()
    val translation = TranslationServerStub(args.getOrNull(1)?.toInt() ?: 0).start()
    println("abtrans.recognition.url=" + recognition.url)
    println("abtrans.translation.url=" + translation.url)
}
