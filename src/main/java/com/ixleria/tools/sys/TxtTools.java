/*
 * Helpers for sizing text and fitting strings into TextViews. getSizeStr formats a byte count with
 * a unit. getStrWidth sums per-glyph widths from a Paint, while getStrLength estimates width from
 * the font size alone. The setText overloads can first collapse whitespace. Then realSetText or
 * regularStr shorten a string wider than the view by cutting it at the end or in the middle and
 * adding "...", measuring each candidate with getStrWidth until it fits. regularStr returns the
 * result for the caller to set, while realSetText sets the view itself.
 */
package com.ixleria.tools.sys;

import android.graphics.Paint;
import android.widget.TextView;

public class TxtTools {
    
    private static final String TAG = "TxtTools";
    private static final boolean mDebug = false;
    
    public static String getSizeStr(long lSize) {
        
        String sSize;
        // Each branch needs the value to be strictly above its unit, so 1024 prints "1024 Bytes"
        // and 1048576 prints "1024.00 KB". The GB branch truncates to whole megabytes and the MB
        // branch to whole kilobytes before the float division. For example, 1,610,612,736 becomes
        // 1536 and then "1.50 GB". String.format uses the default locale, so the decimal separator
        // can vary.
        if (lSize > 1024 * 1024 * 1024f) {
            sSize = String.format("%.2f GB", (lSize / 1024 / 1024 / 1024f));
        } else if (lSize > 1024 * 1024f) {
            sSize = String.format("%.2f MB", (lSize / 1024 / 1024f));
        } else if (lSize > 1024) {
            sSize = String.format("%.2f KB", (lSize / 1024f));
        } else if (lSize > 1) {
            sSize = String.valueOf(lSize) + " Bytes";
        } else {
            // Only 0, 1 and negative values reach the singular "Byte".
            sSize = String.valueOf(lSize) + " Byte";
        }
        
        return sSize;
    }
    
    public static float getStrWidth(String str, Paint paint) {
        
        float ret = 0;
        
        if (str != null && str.length() != 0) {
            // getTextWidths fills one width per char, so their sum is the drawn width. Null or
            // empty input gives 0.
            float[] widths = new float[str.length()];
            paint.getTextWidths(str, widths);
            for (int i=0; i<str.length(); i++) {
                ret += widths[i];
            }
        } 
        
        return ret;
    }
    
    public static float getStrLength(String str, float fs)  {
        
        // Each character from U+0391 to U+FFE5 counts one full font size, and every other
        // character counts half. For example, "ab中" with fs 20 gives 10+10+20 = 40.
        String chinese = "[\u0391-\uFFE5]";
        float strLenth = 0;
        for (int i=0; i<str.length(); i++) {
            String temp = str.substring(i, i+1);
            if (temp.matches(chinese)) {
                strLenth += fs;
            } else {
                strLenth += fs/2;
            }
        }
        
        return strLenth;
    }
    
    public static void setText(TextView tv, String str, boolean bCenter, boolean bTrim, int strWidth) {
        
        if (tv == null || str == null) {
            return;
        }
        
        if (bTrim) {
            str = doTrim(str);
        }
        
        String text;
        // A non-positive strWidth means the view's current width is used. That width is 0 before
        // layout, and regularStr then returns the string unchanged.
        if (strWidth <= 0) {
            text = regularStr(tv, str, tv.getWidth(), bCenter);
        } else {
            text = regularStr(tv, str, strWidth, bCenter);
        }
        
        tv.setText(text);
    }
    
    public static void setText(TextView tv, String str, boolean bCenter, int defaultWidth) {
        
        if (tv == null || str == null) {
            return;
        }
        
        // getWidth is 0 before layout, so the caller's defaultWidth is used instead.
        if (tv.getWidth() > 0) {
            realSetText(tv, str, bCenter, tv.getWidth());
        } else {
            realSetText(tv, str, bCenter, defaultWidth);
        }
        
    }
    
    public static void setText(TextView tv, String str, boolean bCenter) {
        
        if (tv == null || str == null) {
            return;
        }
        
        // realSetText has no zero-width guard. With width 0, any non-empty text is wider, so it
        // goes to the shortening loop, which can then end only when needCount falls below 1.
        realSetText(tv, str, bCenter, tv.getWidth());
    }
    
    private static void realSetText(TextView tv, String str, boolean bCenter, int tvWidth) {

        float fontsize = tv.getTextSize();
        Paint tvPaint = tv.getPaint();
        // A zero text size returns without setting anything, so the view keeps its previous text.
        if (fontsize == 0) {
            return;
        }
        float strWidth = getStrWidth(str, tvPaint);
        String text = "";
        if (tvWidth < strWidth) {
            // The excess width divided by the font size estimates how many chars to drop, treating
            // each char as one font size wide. fontCount starts one higher because the loop
            // decrements it before its first try. For example, 30 chars, 600 px wide, at size 20
            // in a 400 px view gives fontSub 10 and fontCount 21, so the first try keeps 19 chars.
            float tmpWidth = strWidth - tvWidth;
            int fontSub = (int) (tmpWidth/fontsize);
            int fontCount = str.length() - fontSub + 1;
            if (bCenter) {
                do {  
                    fontCount --;
                    // Centered mode keeps needCount-1 chars before "..." and needCount+1 after it.
                    // With fontCount 20, needCount is 9, giving 8 chars, "...", then 10 chars.
                    int needCount = (fontCount - 1)/2;
                    // Below 1 the loop stops and the last candidate is kept even if it is still
                    // too wide. If no candidate was built, text stays empty.
                    if (needCount < 1) {
                        break;
                    }
                    text = str.substring(0, needCount -1);
                    text += "...";
                    text += str.substring(str.length() - needCount - 1);
                } while (getStrWidth(text, tvPaint) > tvWidth);
            } else {
                do {  
                    fontCount --;
                    int needCount = fontCount - 1;
                    if (needCount < 1) {
                        break;
                    }
                    text = str.substring(0, needCount);
                    text += "...";
                } while (getStrWidth(text, tvPaint) > tvWidth);
            }
            tv.setText(text);
        } else {
            // Text that already fits is set unchanged.
            tv.setText(str);
        }
        
    }
    
    /**
     * Re-reads the UTF-8 bytes as ISO-8859-1, one char per byte.
     */
    public static String convert(String str) {
        
        if (str == null) {
            return null;
        }

        String ret = null;
        
        try {
            // Each byte of the UTF-8 encoding becomes one char, so a two-byte "é" becomes two
            // chars. Any encoding exception leaves null.
            ret = new String(str.getBytes("UTF-8"), "8859_1");
        } catch (Exception e) {
        }
        
        return ret;
    }
    
    private static String regularStr(TextView tv, String str, int tvWidth, boolean bCenter) {

        float fontsize = tv.getTextSize();
        Paint tvPaint = tv.getPaint();
        // Unlike realSetText, a zero width or text size returns the input unchanged.
        if (tvWidth == 0 || fontsize == 0) {
            return str;
        }
        float strWidth = getStrWidth(str, tvPaint);
        String text = "";
        if (tvWidth < strWidth) {
            float tmpWidth = strWidth - tvWidth;
            int fontSub = (int) (tmpWidth/fontsize);
            int fontCount = str.length() - fontSub + 1;
            if (bCenter) {
                do {  
                    fontCount --;
                    int needCount = (fontCount - 1)/2;
                    if (needCount < 1) {
                        break;
                    }
                    text = str.substring(0, needCount -1);
                    text += "...";
                    text += str.substring(str.length() - needCount - 1);
                } while (getStrWidth(text, tvPaint) > tvWidth);
            } else {
                do {  
                    fontCount --;
                    int needCount = fontCount - 1;
                    if (needCount < 1) {
                        break;
                    }
                    text = str.substring(0, needCount);
                    text += "...";
                } while (getStrWidth(text, tvPaint) > tvWidth);
            }
            // If the loop broke before building any candidate, this replaces str with the empty
            // text.
            str = text;
        }
        
        return str;
    }
    
    public static String doTrim(String str) {

        if (str == null) {
            return null;
        }

        // Tabs and ideographic spaces become plain spaces, runs of spaces collapse to one, and
        // both ends are trimmed. For example, tab + "a" + U+3000 + U+3000 + "b" gives "a b".
        return str.replaceAll("\t", " ").replaceAll("\u3000", " ").replaceAll("( )+"," ").trim();
    }
}
