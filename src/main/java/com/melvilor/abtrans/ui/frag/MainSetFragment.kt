/*
 * Runs the settings screen. initView wires each row's click or long click to an action here:
 * opening SetUpAct, checking for updates, clearing stored data, opening the store page, sharing
 * the app, or choosing the app language. A language choice goes from the OptionsView picker to
 * setAppLocale, which changes the resource configuration and recreates the activity. The choice is
 * also saved in AppSettings, so the next initView applies it again. A debug switch takes two steps
 * in order: a long press on mLLUpdate7, then a long press on mLLUp1, which stores the "test" flag.
 * ShareHelper writes a drawable to external storage and shares it through a chooser.
 */
package com.melvilor.abtrans.ui.frag

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.melvilor.abtrans.R
import com.melvilor.abtrans.ui.MainActivity
import com.melvilor.abtrans.ui.SetUpAct
import com.melvilor.basemodel.ui.BaseFrag

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

import unnamed.AppInfo
import unnamed.AppSettings
import unnamed.ClearEvent
import unnamed.DebugLog
import unnamed.ExtraKeys
import unnamed.FileMover
import unnamed.LogTag
import unnamed.OnOptionsSelectListener
import unnamed.OptionsBuilder
import unnamed.OptionsView
import unnamed.TalkDbManager
import unnamed.UpdateChecker

import com.melvilor.abtrans.BaseApplication
import org.greenrobot.eventbus.EventBus

class MainSetFragment : BaseFrag() {

    /**
     * Held only by this instance and cleared on every onResume, so both long presses must happen
     * without the fragment resuming in between.
     */
    private var debugEnabled = false
    fun setDebugEnabled(debugEnabled: Boolean) {
        this.debugEnabled = debugEnabled
    }

    fun isDebugEnabled(): Boolean {
        return debugEnabled
    }

    override fun onResume() {
        super.onResume()
        debugEnabled = false
    }

    /**
     * Built on the first showLanguagePicker call and reused after that.
     */
    private var languagePicker: OptionsView<String>? = null
    /**
     * Index 0 is Chinese and index 1 English; the picker's options1 value indexes this list.
     */
    private val languageNames: ArrayList<String> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.frag_main_set
    }

    override fun initView(view: View) {
        //开启debug
        requireView().findViewById<LinearLayout>(R.id.mLLUpdate7).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                setDebugEnabled(true)
                // Returning true consumes the long press, so the click listener set on mLLUpdate7
                // below does not also run checkUpdate.
                return true
            }
        })
        requireView().findViewById<LinearLayout>(R.id.mLLUp1).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                if (isDebugEnabled()) {
                    // Written only after the first debug step; clearCache sets it back to false.
                    AppSettings.getInstance().putBoolean("test", true)
                }
                return true
            }
        })
        requireView().findViewById<LinearLayout>(R.id.mLLUp1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                upload()
            }
        })
        requireView().findViewById<LinearLayout>(R.id.mLLTran2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openLanguagePicker()
            }
        })
        requireView().findViewById<LinearLayout>(R.id.mLLClear3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clearCache()
            }
        })
        requireView().findViewById<TextView>(R.id.mTvStar4).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                giveGood()
            }
        })
        requireView().findViewById<LinearLayout>(R.id.mLLAbout5).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                aboutUs()
            }
        })
        requireView().findViewById<LinearLayout>(R.id.mLLShare6).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                shareApp()
            }
        })
        // The cast assumes the host activity is MainActivity; any other host throws
        // ClassCastException.
        requireView().findViewById<LinearLayout>(R.id.mLLAuto).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as MainActivity).showCodeDialog()
            }
        })
        requireView().findViewById<LinearLayout>(R.id.mLLUpdate7).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkUpdate()
            }
        })

        requireView().findViewById<TextView>(R.id.mTvVersion).text = AppInfo.getVersionName()
        setTitle(resources.getString(R.string.str_set_title))
        // This order must match the onOptionsSelect branch, where options1 0 means Chinese and
        // anything else means English.
        languageNames.add("中文-Chinese")
        languageNames.add("英文-English")

        // Re-applies the saved choice. A stored value matching neither key leaves the locale as it
        // is. After recreate, initView runs again but setAppLocale returns early because the
        // locale already matches, so this does not loop.
        val selLanguage = AppSettings.getInstance().getInt(ExtraKeys.getInitSelLangues())
        if (selLanguage == ExtraKeys.getSelLanguage1()) {
            LogTag.log("#测试ABC#", "中文")
            setAppLocale(Locale.SIMPLIFIED_CHINESE)
        } else if (selLanguage == ExtraKeys.getSelLanguage2()) {
            LogTag.log("#测试ABC#", "英文")
            setAppLocale(Locale.ENGLISH)
        }

    }

    private fun checkUpdate() {
       UpdateChecker.check(true,false)
    }

    fun upload() {
        startActivity(Intent(activity, SetUpAct::class.java))
    }

    fun openLanguagePicker() {
        showLanguagePicker()
    }

    fun aboutUs() {

    }

    /**
     * Clears the three flags, the history directory and the database records, shows a toast, and
     * then posts ClearEvent so a subscribed MainListFrag reloads its now empty list.
     */
    fun clearCache() {
        AppSettings.getInstance().putBoolean("auto", false)
        AppSettings.getInstance().putBoolean("log", false)
        AppSettings.getInstance().putBoolean("test", false)

        FileMover.clearDir(BaseApplication.historyDir)
        TalkDbManager.deleteAll(getBaseAct())
        DebugLog.showToast(resources.getString(R.string.str_set_clear))
        EventBus.getDefault().post(ClearEvent())

    }

    fun giveGood() {
        try {
            // A market: URI opens the store app. Without an app to handle it, startActivity throws
            // ActivityNotFoundException, and the catch shows a toast instead.
            val uri = Uri.parse("market://details?id=" + activity!!.packageName)
            val it = Intent(Intent.ACTION_VIEW, uri)
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity!!.startActivity(it)
        } catch (ex: Exception) {
            DebugLog.showToast(resources.getString(R.string.str_set_share))
        }
    }

    fun shareApp() {
        val msg = resources.getString(R.string.str_set_share_1)
        // msg is passed as the chooser title, the EXTRA_TEXT and the EXTRA_SUBJECT. The image file
        // may be null, and then only text is shared.
        ShareHelper.shareWithImage(activity, msg, "", msg, ShareHelper.saveResourceAsFile(activity!!, R.mipmap.share, "shareImg.jpg"))
    }

    fun setAppLocale(locale: Locale) {
        val dm = resources.displayMetrics
        val config = resources.configuration
        // Compares language tags; for example, a configuration already at "en" with Locale.ENGLISH
        // returns here without recreating the activity.
        if (TextUtils.equals(config.locale.toLanguageTag(), locale.toLanguageTag())) {
            return
        }
        // setLocale exists from API 17; older versions assign the field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale)
        } else {
            config.locale = locale
        }
        resources.updateConfiguration(config, dm)
        // recreate exists from API 11; before that, the activity is finished and started again
        // with its own intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.getBaseAct().recreate()
        } else {
            val intent = this.getBaseAct().intent
            this.getBaseAct().finish()
            startActivity(intent)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun showLanguagePicker() {
        if (languagePicker == null) {
            languagePicker = OptionsBuilder(getBaseAct(), object : OnOptionsSelectListener {
                override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                    // Applies the locale first and then saves the matching key under
                    // getInitSelLangues for the next initView.
                    if (options1 == 0) {
                        setAppLocale(Locale.SIMPLIFIED_CHINESE)
                        AppSettings.getInstance().putInt(ExtraKeys.getInitSelLangues(), ExtraKeys.getSelLanguage1())
                    } else {
                        setAppLocale(Locale.ENGLISH)
                        AppSettings.getInstance().putInt(ExtraKeys.getInitSelLangues(), ExtraKeys.getSelLanguage2())
                    }
                }
            })
                    // title text, text size, colours and flags of the picker
                    .setTitleText(resources.getString(R.string.str_set_langues))
                    .setTextSize(24)
                    .setHighlightColor(resources.getColor(R.color.main_color_s))
                    .setBackgroundColor(resources.getColor(R.color.bg_empty_color))
                    .setTitleBackgroundColor(resources.getColor(R.color.main_color))
                    .setTitleColor(resources.getColor(R.color.white))
                    .setSubmitColor(resources.getColor(R.color.white))
                    .setCancelColor(resources.getColor(R.color.white))
                    .setCenterTextColor(resources.getColor(R.color.main_color))
                    .setCyclic(false)
                    .setDialogMode(false)
                    .build()
            languagePicker!!.setItems(languageNames)
        }

        // The preselected row is read from the value stored under ExtraKeys.getInitLangues() each
        // time the picker opens.
        languagePicker!!.setSelectedOption(AppSettings.getInstance().getInt(ExtraKeys.getInitLangues()))
        languagePicker!!.show()
    }

    companion object ShareHelper {

        /**
         * 分享带有图片的消息， 图片一般为 PNG 格式
         */
        fun shareWithImage(activity: Activity?, activityTitle: String, msgTitle: String, msgText: String, imgFile: File?) {
            var shareIntent: Intent? = Intent()
            shareIntent!!.action = Intent.ACTION_SEND
            if (imgFile == null) {
                // 分享纯文本
                shareIntent!!.type = "text/plain"
            } else if (imgFile.exists() && imgFile.isFile) {
                shareIntent!!.type = "image/*"
                // getUriForFile throws IllegalArgumentException unless a FileProvider with the
                // authority packageName + ".provider" is declared and covers this file's path.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity!!, activity.applicationContext.packageName + ".provider", imgFile))
            }
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, msgText)
            shareIntent.putExtra(Intent.EXTRA_TEXT, activityTitle)
            // The share is started with FLAG_ACTIVITY_NEW_TASK.
            shareIntent!!.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity!!.startActivity(Intent.createChooser(shareIntent, activityTitle))
        }

        /**
         * 把 resource 的图片保存为 png 文件
         */
        fun saveResourceAsFile(mContext: Context, imgRes: Int, fileName: String): File? {

            // The drawable is decoded before the existence check, so it is decoded even when the
            // file already exists.
            val mBitmap = BitmapFactory.decodeResource(mContext.resources, imgRes)
            val filePath: String
            val imgPath: String
            var savePath: File?
            filePath = Environment.getExternalStorageDirectory().absolutePath + File.separator + "/ABean"
            savePath = File(filePath)
            if (!savePath!!.exists()) {
                savePath!!.mkdirs()
            }
            imgPath = filePath + File.separator + fileName
            savePath = File(imgPath)
            // A file already present under this name is returned as it is, without being written
            // again.
            if (savePath!!.exists()) {
                return savePath
            }
            try {
                savePath!!.createNewFile()
                // use closes the stream even when compress or flush throws, and the catch below
                // then deletes the file.
                FileOutputStream(savePath).use { fileOutputStream ->
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 20, fileOutputStream)
                    fileOutputStream.flush()
                }

            } catch (e: Exception) {
                // On failure the empty or partly written file is deleted, so the share goes
                // without an image and a later call writes it again.
                e.printStackTrace()
                savePath!!.delete()
                return null
            }

            return savePath
        }
    }
}
