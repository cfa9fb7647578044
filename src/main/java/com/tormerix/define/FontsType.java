/*
 * Lists font file names as String constants and ties them to a source-only annotation, so Android
 * lint checks that a String parameter, field or return value marked @FontsType holds one of these
 * names. The values are bare file names with extensions and no directory, so a caller must add
 * one: ConstParam.SYSTEM_FONTS_Path plus Roboto_Regular gives /system/fonts/Roboto-Regular.ttf.
 */
package com.tormerix.define;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@StringDef({FontsType.AndroidClock, FontsType.AndroidClock_Highlight, FontsType.AndroidClock_Solid, FontsType.AndroidEmoji, FontsType.Clockopia, FontsType.DroidNaskh_Regular, FontsType.DroidNaskhUI_Regular, FontsType.DroidSansArmenian, FontsType.DroidSansEthiopic_Regular,
        FontsType.DroidSansFallback, FontsType.DroidSansGeorgian, FontsType.DroidSansHebrew_Bold, FontsType.DroidSansHebrew_Regular, FontsType.DroidSansMono, FontsType.DroidSerif_Bold, FontsType.DroidSerif_BoldItalic, FontsType.DroidSerif_Italic, FontsType.DroidSerif_Regular,
        FontsType.MTLmr3m, FontsType.NanumGothic, FontsType.NotoColorEmoji, FontsType.NotoSansBengali_Bold, FontsType.NotoSansBengali_Regular, FontsType.NotoSansBengaliUI_Bold, FontsType.NotoSansBengaliUI_Regular, FontsType.NotoSansDevanagari_Bold, FontsType.NotoSansDevanagari_Regular,
        FontsType.NotoSansDevanagariUI_Bold, FontsType.NotoSansDevanagariUI_Regular, FontsType.NotoSansKannada_Bold, FontsType.NotoSansKannada_Regular, FontsType.NotoSansKannadaUI_Bold, FontsType.NotoSansKannadaUI_Regular, FontsType.NotoSansKhmer_Bold, FontsType.NotoSansKhmer_Regular,
        FontsType.NotoSansKhmerUI_Bold, FontsType.NotoSansKhmerUI_Regular, FontsType.NotoSansLao_Bold, FontsType.NotoSansLao_Regular, FontsType.NotoSansLaoUI_Bold, FontsType.NotoSansLaoUI_Regular, FontsType.NotoSansMalayalam_Bold, FontsType.NotoSansMalayalam_Regular,
        FontsType.NotoSansMalayalamUI_Bold, FontsType.NotoSansMalayalamUI_Regular, FontsType.NotoSansSymbols_Regular, FontsType.NotoSansTamil_Bold, FontsType.NotoSansTamil_Regular, FontsType.NotoSansTamilUI_Bold, FontsType.NotoSansTamilUI_Regular, FontsType.NotoSansTelugu_Bold,
        FontsType.NotoSansTelugu_Regular, FontsType.NotoSansTeluguUI_Bold, FontsType.NotoSansTeluguUI_Regular, FontsType.NotoSansThai_Bold, FontsType.NotoSansThai_Regular, FontsType.NotoSansThaiUI_Bold, FontsType.NotoSansThaiUI_Regular, FontsType.Padauk_book,
        FontsType.Padauk_bookbold, FontsType.Roboto_Bold, FontsType.Roboto_BoldItalic, FontsType.RobotoCondensed_Bold, FontsType.RobotoCondensed_BoldItalic, FontsType.RobotoCondensed_Italic, FontsType.RobotoCondensed_Regular, FontsType.Roboto_Italic, FontsType.Roboto_Light,
        FontsType.Roboto_LightItalic, FontsType.Roboto_Regular, FontsType.Roboto_Thin, FontsType.Roboto_ThinItalic,FontsType.simsun})
public @interface FontsType {
    // Fields of an annotation type are implicitly public, static and final, so these are
    // compile-time constants usable in the StringDef above and in switch cases.
    String AndroidClock = "AndroidClock.ttf";
    // Here the underscore belongs to the file name itself, unlike later names where an underscore
    // stands for a hyphen that a Java identifier cannot hold.
    String AndroidClock_Highlight = "AndroidClock_Highlight.ttf";
    String AndroidClock_Solid = "AndroidClock_Solid.ttf";
    String AndroidEmoji = "AndroidEmoji.ttf";
    String Clockopia = "Clockopia.ttf";
    // DroidNaskh_Regular maps to DroidNaskh-Regular.ttf: the constant name swaps the hyphen for an
    // underscore and keeps the rest of the name.
    String DroidNaskh_Regular = "DroidNaskh-Regular.ttf";
    String DroidNaskhUI_Regular = "DroidNaskhUI-Regular.ttf";
    String DroidSansArmenian = "DroidSansArmenian.ttf";
    String DroidSansEthiopic_Regular = "DroidSansEthiopic-Regular.ttf";
    String DroidSansFallback = "DroidSansFallback.ttf";
    String DroidSansGeorgian = "DroidSansGeorgian.ttf";
    String DroidSansHebrew_Bold = "DroidSansHebrew-Bold.ttf";
    String DroidSansHebrew_Regular = "DroidSansHebrew-Regular.ttf";
    String DroidSansMono = "DroidSansMono.ttf";
    String DroidSerif_Bold = "DroidSerif-Bold.ttf";
    String DroidSerif_BoldItalic = "DroidSerif-BoldItalic.ttf";
    String DroidSerif_Italic = "DroidSerif-Italic.ttf";
    String DroidSerif_Regular = "DroidSerif-Regular.ttf";
    String MTLmr3m = "MTLmr3m.ttf";
    String NanumGothic = "NanumGothic.ttf";
    String NotoColorEmoji = "NotoColorEmoji.ttf";
    // From here through Thai, each script has four constants: Bold and Regular, and the same pair
    // again with a UI suffix.
    String NotoSansBengali_Bold = "NotoSansBengali-Bold.ttf";
    String NotoSansBengali_Regular = "NotoSansBengali-Regular.ttf";
    String NotoSansBengaliUI_Bold = "NotoSansBengaliUI-Bold.ttf";
    String NotoSansBengaliUI_Regular = "NotoSansBengaliUI-Regular.ttf";
    String NotoSansDevanagari_Bold = "NotoSansDevanagari-Bold.ttf";
    String NotoSansDevanagari_Regular = "NotoSansDevanagari-Regular.ttf";
    String NotoSansDevanagariUI_Bold = "NotoSansDevanagariUI-Bold.ttf";
    String NotoSansDevanagariUI_Regular = "NotoSansDevanagariUI-Regular.ttf";
    String NotoSansKannada_Bold = "NotoSansKannada-Bold.ttf";
    String NotoSansKannada_Regular = "NotoSansKannada-Regular.ttf";
    String NotoSansKannadaUI_Bold = "NotoSansKannadaUI-Bold.ttf";
    String NotoSansKannadaUI_Regular = "NotoSansKannadaUI-Regular.ttf";
    String NotoSansKhmer_Bold = "NotoSansKhmer-Bold.ttf";
    String NotoSansKhmer_Regular = "NotoSansKhmer-Regular.ttf";
    String NotoSansKhmerUI_Bold = "NotoSansKhmerUI-Bold.ttf";
    String NotoSansKhmerUI_Regular = "NotoSansKhmerUI-Regular.ttf";
    String NotoSansLao_Bold = "NotoSansLao-Bold.ttf";
    String NotoSansLao_Regular = "NotoSansLao-Regular.ttf";
    String NotoSansLaoUI_Bold = "NotoSansLaoUI-Bold.ttf";
    String NotoSansLaoUI_Regular = "NotoSansLaoUI-Regular.ttf";
    String NotoSansMalayalam_Bold = "NotoSansMalayalam-Bold.ttf";
    String NotoSansMalayalam_Regular = "NotoSansMalayalam-Regular.ttf";
    String NotoSansMalayalamUI_Bold = "NotoSansMalayalamUI-Bold.ttf";
    String NotoSansMalayalamUI_Regular = "NotoSansMalayalamUI-Regular.ttf";
    // The one Noto entry in this run with a single Regular style and no UI variant.
    String NotoSansSymbols_Regular = "NotoSansSymbols-Regular.ttf";
    String NotoSansTamil_Bold = "NotoSansTamil-Bold.ttf";
    String NotoSansTamil_Regular = "NotoSansTamil-Regular.ttf";
    String NotoSansTamilUI_Bold = "NotoSansTamilUI-Bold.ttf";
    String NotoSansTamilUI_Regular = "NotoSansTamilUI-Regular.ttf";
    String NotoSansTelugu_Bold = "NotoSansTelugu-Bold.ttf";
    String NotoSansTelugu_Regular = "NotoSansTelugu-Regular.ttf";
    String NotoSansTeluguUI_Bold = "NotoSansTeluguUI-Bold.ttf";
    String NotoSansTeluguUI_Regular = "NotoSansTeluguUI-Regular.ttf";
    String NotoSansThai_Bold = "NotoSansThai-Bold.ttf";
    String NotoSansThai_Regular = "NotoSansThai-Regular.ttf";
    String NotoSansThaiUI_Bold = "NotoSansThaiUI-Bold.ttf";
    String NotoSansThaiUI_Regular = "NotoSansThaiUI-Regular.ttf";
    // The lowercase style suffixes are kept exactly, since the value must match the file's case on
    // a case-sensitive file system.
    String Padauk_book = "Padauk-book.ttf";
    String Padauk_bookbold = "Padauk-bookbold.ttf";
    // The Roboto entries are not in strict alphabetical order, because Roboto_Italic follows the
    // Condensed group, and the StringDef list keeps this same order.
    String Roboto_Bold = "Roboto-Bold.ttf";
    String Roboto_BoldItalic = "Roboto-BoldItalic.ttf";
    String RobotoCondensed_Bold = "RobotoCondensed-Bold.ttf";
    String RobotoCondensed_BoldItalic = "RobotoCondensed-BoldItalic.ttf";
    String RobotoCondensed_Italic = "RobotoCondensed-Italic.ttf";
    String RobotoCondensed_Regular = "RobotoCondensed-Regular.ttf";
    String Roboto_Italic = "Roboto-Italic.ttf";
    String Roboto_Light = "Roboto-Light.ttf";
    String Roboto_LightItalic = "Roboto-LightItalic.ttf";
    String Roboto_Regular = "Roboto-Regular.ttf";
    String Roboto_Thin = "Roboto-Thin.ttf";
    String Roboto_ThinItalic = "Roboto-ThinItalic.ttf";
    // The only value ending in .ttc, a TrueType collection, so code that appends .ttf to build
    // names, or filters on that extension, would miss it.
    String simsun = "simsun.ttc";
}
