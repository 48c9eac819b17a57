/*
 * Static helpers that turn raw strings and numbers into display text and check input. They format
 * phone numbers, durations, file sizes, distances and amounts, pretty-print Bundle and JSON text,
 * convert to and from hex, mask text, validate email, password-like values and URLs, build HTML
 * and bullet spans, and cap the byte size of EditText input. Each method works only on its
 * arguments and returns a new value, except limitBytesOnEditText, which attaches a listener. Many
 * methods return the input, null, an empty string or false for null or empty input, and several
 * catch parse failures, print the stack trace and fall back to the input or a default.
 */
package com.zenronex.library.util;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.EditText;

import com.zenronex.library.app.LibApp;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextUtil
{
    /**
     * Log tag used by the byte-limit watcher in limitBytesOnEditText.
     */
    static String TAG = "TextUtil";


    /**
     * Picks the dash layout from the length alone, without checking for digits: 11 or more chars
     * "12345678901" gives "123-4567-8901", 10 gives "123-456-7890", 9 "123456789" gives
     * "12-345-6789", 8 gives "1234-5678", and 4 to 7 chars "12345" gives "123-45". Three or fewer
     * chars come back unchanged, and null or empty gives "".
     */
    public static String formatPhoneNumber(String phonenumber)
    {
        String newPhoneNumber = "";

        if (phonenumber != null && phonenumber.length() != 0)
        {
            if (phonenumber != null && phonenumber.length() > 0)
            {
                if (phonenumber.length() >= 11)
                {
                    newPhoneNumber += phonenumber.substring(0, 3);
                    newPhoneNumber += "-";
                    newPhoneNumber += phonenumber.substring(3, 7);
                    newPhoneNumber += "-";
                    newPhoneNumber += phonenumber.substring(7, phonenumber.length());
                } else if (phonenumber.length() == 10)
                {
                    newPhoneNumber += phonenumber.substring(0, 3);
                    newPhoneNumber += "-";
                    newPhoneNumber += phonenumber.substring(3, 6);
                    newPhoneNumber += "-";
                    newPhoneNumber += phonenumber.substring(6, phonenumber.length());
                } else if (phonenumber.length() == 9)
                {
                    newPhoneNumber += phonenumber.substring(0, 2);
                    newPhoneNumber += "-";
                    newPhoneNumber += phonenumber.substring(2, 5);
                    newPhoneNumber += "-";
                    newPhoneNumber += phonenumber.substring(5, phonenumber.length());
                } else if (phonenumber.length() == 8)
                {
                    newPhoneNumber += phonenumber.substring(0, 4);
                    newPhoneNumber += "-";
                    newPhoneNumber += phonenumber.substring(4, 8);
                } else if (phonenumber.length() > 3)
                {
                    newPhoneNumber += phonenumber.substring(0, 3);
                    newPhoneNumber += "-";
                    newPhoneNumber += phonenumber.substring(3, phonenumber.length());
                } else
                {
                    return phonenumber;
                }
            }
        }

        return newPhoneNumber;
    }

    /**
     * Uses the same split points as formatPhoneNumber for 9, 10 and 11 or more chars, but 8 chars
     * fall to the default case: "12345678" gives {"123", "45678", ""}. Short input "12" gives
     * {"12", "", ""}. The result always has three non-null entries.
     */
    public static String[] splitPhoneNumber(String phonenumber)
    {
        String[] result = {"", "", ""};

        if (phonenumber == null || phonenumber.length() == 0)
        {
            return result;
        }

        if (phonenumber.length() >= 11)
        {
            result[0] = phonenumber.substring(0, 3);
            result[1] = phonenumber.substring(3, 7);
            result[2] = phonenumber.substring(7, phonenumber.length());
        } else if (phonenumber.length() == 10)
        {
            result[0] = phonenumber.substring(0, 3);
            result[1] = phonenumber.substring(3, 6);
            result[2] = phonenumber.substring(6, phonenumber.length());
        } else if (phonenumber.length() == 9)
        {
            result[0] = phonenumber.substring(0, 2);
            result[1] = phonenumber.substring(2, 5);
            result[2] = phonenumber.substring(5, phonenumber.length());
        } else
        {
            result[0] = phonenumber.substring(0, Math.min(3, phonenumber.length()));
            result[1] = phonenumber.substring(Math.min(3, phonenumber.length()), phonenumber.length());
            result[2] = "";
        }
        return result;
    }

    /**
     * Truncates to whole seconds and splits into h:m:s. Hours do not wrap at 24 and may exceed two
     * digits. Example: 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving "01:02:05".
     */
    public static String formatTime(long millis)
    {
        int remainingSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(millis);

        int hours = remainingSeconds / 3600;
        remainingSeconds = remainingSeconds - hours * 3600;

        int minutes = remainingSeconds / 60;
        remainingSeconds = remainingSeconds - minutes * 60;

        int seconds = remainingSeconds;
        String timeString = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

        return timeString;
    }

    /**
     * Input is a byte count as text. Below 10000 bytes it reports KB, otherwise MB: "5120" gives
     * "5.00KB" and "20480" gives "0.02MB". A non-integer string is returned unchanged after the
     * stack trace is printed. String.format uses the default locale, so the decimal separator may
     * differ.
     */
    public static String formatFileSize(String size)
    {
        if (size == null || size.length() == 0)
        {
            return size;
        }

        String formatSize = "";

        try
        {
            int filesize = Integer.parseInt(size);

            if (filesize < 10000)
            {
                formatSize = String.format("%.2f", (filesize / 1024.0f)) + "KB";
            } else
            {
                formatSize = String.format("%.2f", (filesize / (1024.0f * 1024.0f))) + "MB";
            }

            return formatSize;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Pretty-prints Bundle.toString() output by bracket nesting, through formatIndentedString.
     */
    public static String formatBundleToString(Bundle data)
    {
        if (data == null)
        {
            return null;
        }
        return formatIndentedString(data.toString());
    }

    public static String formatBundleListToString(ArrayList<Bundle> list)
    {
        if (list == null)
        {
            return null;
        }
        return formatIndentedString(list.toString());
    }

    /**
     * Works character by character and ignores quoting, so brackets and commas inside values also
     * change the indent. Opening brackets add one level of three spaces, closing brackets go back
     * one level on a new line, and commas break the line. Example: "{a=1, b=2}" becomes "{\n
     * a=1,\n   b=2\n}". An empty pair "{}" gets no newline after the opening bracket, giving "{
     * \n}".
     */
    public static String formatIndentedString(String message)
    {
        if (message == null)
        {
            return null;
        }

        StringBuffer buffer = new StringBuffer();

        int indent = 0;
        int length = message.length();

        for (int i = 0; i < length; i++)
        {
            char ch = message.charAt(i);

            if (ch == '{' || ch == '[')
            {
                boolean isNextCloseBracket = false;

                buffer.append(ch);

                // Looks ahead one character, when one exists, so that an empty pair stays on one
                // line.
                if (i + 1 <= length - 1)
                {
                    char nextOne = message.charAt(i + 1);

                    isNextCloseBracket = (nextOne == '}' || nextOne == ']');
                }

                if (!isNextCloseBracket)
                {
                    buffer.append('\n');
                }
                ++indent;

                for (int j = 0; j < indent; j++)
                {
                    buffer.append("   ");
                }
            } else if (ch == '}' || ch == ']')
            {
                buffer.append('\n');
                --indent;

                for (int j = 0; j < indent; j++)
                {
                    buffer.append("   ");
                }

                buffer.append(ch);
            } else if (ch == ',')
            {
                buffer.append(ch);
                buffer.append('\n');

                for (int j = 0; j < indent; j++)
                {
                    buffer.append("   ");
                }
            } else if (ch == ' ')
            {
                // A space right after a comma is dropped, since the comma already started a new line
                if (i > 0 && message.charAt(i - 1) == ',')
                {

                } else
                {
                    buffer.append(' ');
                }
            } else
            {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Parses the trimmed text as an object or array and re-serializes it with an indent of three
     * spaces. Text that starts with neither bracket, or that fails to parse, is returned trimmed.
     */
    public static String formatIndentedJsonString(String message)
    {
        if (message == null || message.isEmpty())
        {
            return message;
        }

        try
        {
            message = message.trim();

            if (message.startsWith("{"))
            {
                JSONObject json = new JSONObject(message);
                return json.toString(3);
            } else if (message.startsWith("["))
            {
                JSONArray json = new JSONArray(message);
                return json.toString(3);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Appends each char as hex without zero padding, so chars below 0x10 give one digit ('A' gives
     * "41", '\n' gives "a"), and chars above 0xFF give three or four digits.
     */
    public static String convertStringToHexString(String str)
    {
        if (str == null || str.length() == 0)
        {
            return str;
        }

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < str.length(); ++i)
            buf.append(Integer.toHexString((int) str.charAt(i)));
        return buf.toString();
    }


    /**
     * Reads two hex digits per char, so the input must have even length: an odd length makes the
     * last substring run past the end and throw. Values above "ff" cannot be produced.
     */
    public static String convertHexStringToString(String input)
    {
        if (input == null || input.length() == 0)
        {
            return input;
        }

        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); i += 2)
        {
            String str = input.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    /**
     * %02x formats a negative byte as its unsigned value, so -1 gives "ff" and every byte yields
     * exactly two digits. Null or empty input gives null.
     */
    public static String bytesToHexString(byte[] bytes)
    {
        if (bytes == null || bytes.length == 0)
        {
            return null;
        }

        StringBuilder returnBuilder = new StringBuilder();

        for (byte aByte : bytes)
        {
            returnBuilder.append(String.format("%02x", aByte));
        }
        return returnBuilder.toString();
    }

    /**
     * @param input meter text (e.g. 700, 1200, ...)
     * @return (e.g. 700m, 1.2km, ...)
     */
    public static String convertMeterToKilometer(String input)
    {
        if (input == null || input.isEmpty())
        {
            return "";
        }
        // parseInt sits outside any try, so a non-numeric string throws NumberFormatException to
        // the caller.
        return convertMeterToKilometer(Integer.parseInt(input));
    }

    /**
     * Below 1000 the value is shown in meters with grouping; otherwise it is divided by 1000 and
     * shown with at most two decimals. Example: 1234567 gives "1,234.57km". Locale.ENGLISH fixes
     * the separators to ',' and '.'. On failure the result is null.
     */
    public static String convertMeterToKilometer(int input)
    {
        String output = null;
        try
        {
            NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);

            if (input < 1000)
            {
                ((DecimalFormat) format).applyPattern("###,###");
                output = format.format(input) + "m";
            } else
            {
                ((DecimalFormat) format).applyPattern("###,###.##");
                output = format.format(input / 1000.0f) + "km";
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * The MB threshold here is 1000 * 1024 = 1,024,000 bytes, unlike the String overload: 512000
     * gives "500.00KB" and 2097152 gives "2.00MB".
     */
    public static String formatFileSize(long size)
    {
        String formatSize = null;
        try
        {
            if (size < 1000 * 1024)
            {
                formatSize = String.format("%.2f", (size / 1024.0f)) + "KB";
            } else
            {
                formatSize = String.format("%.2f", (size / (1024.0f * 1024.0f))) + "MB";
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return formatSize;
    }

    /**
     * Uses the default time zone and locale of the device.
     */
    public static String getCurrentTimeStamp()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = Calendar.getInstance().getTime();
        String strDate = dateFormat.format(date);
        return strDate;
    }

    /**
     * Grouping depends on the default locale: 1234567 gives "1,234,567" under an English locale.
     */
    public static String formatCurrency(int amt)
    {
        String en = NumberFormat.getInstance().format(amt);
        return en;
    }

    /**
     * Unparseable or null input leaves money at 0, so the result is "0" rather than an error.
     */
    public static String formatCurrency(String amt)
    {
        long money = 0;

        try
        {
            money = Long.parseLong(amt);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        String en = NumberFormat.getInstance().format(money);
        return en;
    }

    /**
     * Shows at most four decimals with English separators: 1234.56789 gives "1,234.5679".
     */
    public static String formatCurrency(double amt)
    {
        String output = "";

        try
        {
            NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);

            ((DecimalFormat) format).applyPattern("###,###.####");

            output = format.format(amt);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Pads a one-digit number to two: "7" gives "07". Longer numbers keep their width ("123" stays
     * "123"), and non-numeric text is returned unchanged.
     */
    public static String formatToLeading2Zero(String msg)
    {
        try
        {
            int temp = Integer.parseInt(msg);
            msg = String.format("%02d", temp);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return msg;
    }


    /**
     * The gap is given in dp and converted to pixels with the app's display metrics, so
     * LibApp.get() must be usable when this runs.
     */
    public static CharSequence formatToBulletString(int gapDp, String[] texts)
    {
        if (texts == null || texts.length == 0)
        {
            return null;
        }

        // Each line gets a BulletSpan; all but the last are followed by a blank line
        int gapWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gapDp, LibApp.get().getResources().getDisplayMetrics());
        CharSequence finalText = "";
        for (int i = 0; i < texts.length; i++)
        {
            String currentLine = texts[i];

            final SpannableString spannableString;
            if (texts.length == 1 || i == texts.length - 1)
            {
                spannableString = new SpannableString(currentLine);
            } else
            {
                currentLine += "\n\n";
                spannableString = new SpannableString(currentLine);
            }
            // TextUtils.concat keeps the spans of each part, so every line keeps its own bullet in
            // the combined text.
            spannableString.setSpan(new BulletSpan(gapWidthPx), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            finalText = TextUtils.concat(finalText, spannableString);
        }
        return finalText;
    }

    /**
     * Replaces chars from start inclusive to end exclusive: mask("12345678", 2, 6, '*') gives
     * "12****78". Out-of-range bounds return the text unchanged, but start greater than end makes
     * Arrays.fill throw IllegalArgumentException.
     */
    public static String mask(String msg, int start, int end, char maskChar)
    {
        if (msg == null || msg.isEmpty() || start < 0 || end > msg.length())
        {
            return msg;
        }

        char[] text = msg.toCharArray();
        Arrays.fill(text, start, end, maskChar);
        return new String(text);
    }

    /**
     * Strips every leading zero: "000123" gives "123", and an all-zero string such as "000"
     * becomes "".
     */
    public static String removeLeadingZero(String msg)
    {
        if (msg == null || msg.isEmpty())
        {
            return msg;
        }
        return msg.replaceFirst("^0*", "");
    }


    /**
     * Delegates to Android's built-in email pattern; empty or null input is false.
     */
    public static boolean isValidEmail(CharSequence target)
    {
        if (TextUtils.isEmpty(target))
        {
            return false;
        } else
        {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }


    //Matching : E-Mail
    public static boolean verifyEmail(String src)
    {
        // Anchored at both ends and case-insensitive, so the whole string must be one address
        // whose last label is 2 to 6 letters.
        String exp = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";
        Pattern patt = Pattern.compile(exp, Pattern.CASE_INSENSITIVE);
        Matcher matcher = patt.matcher(src);
        return matcher.find();
    }

    /**
     * Builds one lookahead per required class, then requires at least length chars. Example: isEng
     * and isNum with length 8 give "(?=.*[a-zA-Z])(?=.*[0-9]).{8,}", which "abc12345" passes. With
     * no flags set only the length is checked. A negative length makes an invalid pattern that
     * compile rejects.
     */
    public static boolean verifyValue(String text, boolean isEng, boolean isNum, boolean isSpecial, int length)
    {
        String exp = "";
        if (isEng)
        {
            exp += "(?=.*[a-zA-Z])";
        }
        if (isNum)
        {
            exp += "(?=.*[0-9])";
        }
        if (isSpecial)
        {
            exp += "(?=.*[!@#$%^&*()_+\\-=\\[\\]{};':\"\\\\|,.<>\\/?~`])";
        }

        exp += ".{" + length + ",}";
        Pattern patt = Pattern.compile(exp, Pattern.CASE_INSENSITIVE);
        Matcher matcher = patt.matcher(text);
        return matcher.find();
    }

    public static boolean isUrl(String url)
    {
        if (url == null || url.isEmpty())
        {
            return false;
        }

        String regex = "^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        return m.find();
    }


    public static Spanned fromHtml(String text)
    {
        if (text == null || text.isEmpty())
        {
            return null;
        }

        // FROM_HTML_MODE_LEGACY on Android N and above keeps the same parsing as the one-argument
        // call used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else
        {
            return Html.fromHtml(text);
        }
    }


    /**
     * Limits the number of bytes (counted in KSC5601) that can be entered into the EditText.
     * Text beyond the limit is cut off from the end.
     *
     * @param et       target EditText
     * @param maxBytes maximum number of bytes allowed
     */
    public static void limitBytesOnEditText(final EditText et, final int maxBytes)
    {
        if (et == null)
        {
            return;
        }
        // Trims only after a change is applied. setText inside the callback fires this watcher
        // again, but the shortened text is within the limit, so the nested call does nothing.
        et.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                try
                {
                    // Byte length is measured by encoding the whole current text with the KSC5601
                    // charset. If the charset is unavailable, the exception is caught, printed,
                    // and no limit is applied.
                    byte[] checkKorBytes = s.toString().getBytes("KSC5601");
                    Log.e(TAG, "+ onTextChanged(): srcBytes length=" + checkKorBytes.length);
                    if (checkKorBytes.length > maxBytes)
                    {
                        // Drops one trailing char at a time until the encoded prefix fits.
                        // Example: with maxBytes 4 and text that encodes to 6 bytes, chars are cut
                        // from the end until the encoding is 4 bytes or less. Whole chars are
                        // removed, so the result can fall below the limit. An empty prefix encodes
                        // to zero bytes, so the loop ends for any non-negative maxBytes.
                        for (int i = s.length() - 1; i >= 0; i--)
                        {
                            String contractStr = s.subSequence(0, i).toString();
                            checkKorBytes = contractStr.getBytes("KSC5601");
                            Log.e(TAG, "+ onTextChanged(): contractBytes length=" + checkKorBytes.length);
                            if (checkKorBytes.length <= maxBytes)
                            {
                                et.setText(contractStr);
                                // Puts the cursor at the end, because setText would otherwise
                                // leave the cursor at the start.
                                et.setSelection(et.length());
                                break;
                            }
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

}
