/*
 * Lazily created singleton that keeps a Context supplied through init and uses it to set the app
 * locale and to choose between a Chinese and an English string. Whatever argument is passed,
 * setLanguage sets Locale.ENGLISH and getLanguageString returns the English string. Until init has
 * been given a context, both catch the resulting NullPointerException and only log a bilingual
 * notice, leaving the configuration unchanged.
 */
package com.tormerix.language;

import android.content.Context;
import android.content.res.Configuration;

import com.tormerix.log.LogUtil;

import java.util.Locale;

/**
 * 语言工具类
 *
 */
public class LanguageUtils {
    /**
     * 中文
     */
    public static final int CHINESE_LANGUAGE = 1;
    /**
     * 英文
     */
    public static final int ENGLISH_LANGUAGE = 2;
    /**
     * 自动识别
     */
    public static final int AUTO_LANGUAGE = 1;
    /**
     * 记录当前系统语言状态
     */
    private int LANGUAAGE_STATE;
    /**
     * 上下文对象
     */
    private Context context;

    private LanguageUtils() {
    }

    private static LanguageUtils languageUtils;

    public static LanguageUtils getInstanse() {

        // The null check runs inside the class lock, so concurrent first calls still create just
        // one instance.
        synchronized (LanguageUtils.class) {
            if (languageUtils == null) {
                languageUtils = new LanguageUtils();
            }
        }
        return languageUtils;
    }

    /**
     * @param context
     * @return void
     * @Title: init
     * @Description: 初始化，必须先调用这个方法
     */
    public void init(Context context) {
        // The reference is kept for the singleton's lifetime; calling init again replaces it.
        this.context = context;
    }


    /**
     * @return 1中文 2英文
     * @Title: getLanguage
     * @Description: 已初始化时始终返回英文
     * int
     */
    private int getLanguage() {
        try {
            // 未初始化时在此抛出NullPointerException
            context.getResources().getConfiguration().locale.getLanguage().toString();

            // Reaching this line only needs a non-null context and configuration; the state is set
            // to English whatever the locale is.
            LogUtil.si(this.getClass(), "The current system language is English");
            LANGUAAGE_STATE = ENGLISH_LANGUAGE;

        } catch (NullPointerException e) {
            LogUtil.si(this.getClass(), "LanguageUtils未初始化，请先调用LanguageUtils.getInstanse().init(context);进行初始化");
            LogUtil.si(this.getClass(), "LanguageUtils is not initialized!，Please invokes the LanguageUtils.getInstanse().init(context); first in your Application");
        }
        // Before any successful call the field is still 0, which matches no constant and falls to
        // the default branch in getLanguageString.
        return LANGUAAGE_STATE;
    }

    /**
     * @param
     * @return void
     * @Title: setLanguage
     * @Description: 设置当前应用使用的语言
     */
    public void setLanguage(int LANGUAGE) {
        try {
            //获取当前配置
            Configuration configuration = context.getResources().getConfiguration();

            switch (LANGUAGE) {
                // The empty default falls through into the ENGLISH case, so every value of
                // LANGUAGE sets Locale.ENGLISH.
                default:

                case ENGLISH_LANGUAGE://英文
                    configuration.locale = Locale.ENGLISH;
                    break;
            }
            context.getResources().updateConfiguration(configuration, null);
        } catch (NullPointerException e) {
            LogUtil.si(this.getClass(), "LanguageUtils未初始化，请先调用LanguageUtils.getInstanse().init(context);进行初始化");
            LogUtil.si(this.getClass(), "LanguageUtils is not initialized!，Please invokes the LanguageUtils.getInstanse().init(context); first in your Application");
        }
    }

    /**
     * @param ch
     * @param en
     * @return
     * String    返回类型
     * @Title: getLanguageString
     * @Description: 获取语言字符串
     */
    public String getLanguageString(String ch, String en) {
        // Both branches return en, so ch is never returned.
        switch (getLanguage()) {
            case ENGLISH_LANGUAGE:
                return en;
            case CHINESE_LANGUAGE:
            default:
                return en;
        }
    }


}
