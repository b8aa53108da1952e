/*
 * Builds SpannableStrings for TextViews. It can underline a view's whole text, colour text marked
 * with em tags after stripping the tags, and turn map keys in bracketed text into blue clickable
 * links whose clicks post a Uri message to a Handler. formatLinksToReadableAndClickable records
 * each link's start and end offsets in a static map keyed by the original text.
 * isTouchingLinkinTextView later reads that map to hit-test a touch, so it only finds links for
 * text already formatted under the same string. The em helpers form a chain: the tags are removed,
 * and the tagged phrases are searched for in the stripped text to get span offsets.
 */
package com.solberix.tracker.utils;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TextManipulationUtil {
    /**
     * Maps each original text given to formatLinksToReadableAndClickable to a flat list of link
     * offsets held as start, end pairs; created on first use and shared by every caller of the
     * class.
     */
    private static Map<String,ArrayList<Integer>> clickableSpanLocations;

    public static void underlineTextForTextView(TextView textView)
    {
        if(textView != null) {
            String textString = textView.getText().toString();
            SpannableString content = new SpannableString(textString);
            content.setSpan(new UnderlineSpan(), 0, textString.length(), 0);
            textView.setText(content);
        }
    }

    public static SpannableString changeForegroundColorForText(String text)
    {
        SpannableString span = null;
        if(text != null){

            // Offsets are computed against the tag-stripped text, which is also the text placed in
            // the span, so they line up.
            ArrayList<Integer> positions = getStartEndIndexForString(text);
            String newText = getNewContentWithRemovedEMTags(text);
            span = new SpannableString(newText);
            if(positions != null && positions.size() > 1){
                // Positions come in pairs: index i is a start and i+1 is its end.
                for(int i=0;i<positions.size();i+=2){

                    span.setSpan(new ForegroundColorSpan(0xFFFF00FF), positions.get(i), positions.get(i+1), 0);
                }
            }
        }
        return span;
    }

    public static ArrayList<Integer> getStartEndIndexForString(String oldString)
    {

        // Every occurrence of each tagged phrase in the stripped text is recorded, including ones
        // that were never inside tags. For "a <em>b</em> b" the stripped text is "a b b", and both
        // pairs 2,3 and 4,5 are added; a phrase tagged twice adds its pairs twice.
        ArrayList<Integer> startEndIndicesList = new ArrayList<>();
        ArrayList<String> textToBeHighlightedList = getTextToBeHighlighted(oldString);
        String newText = getNewContentWithRemovedEMTags(oldString);
        if(textToBeHighlightedList != null) {

            for (int i = 0; i < textToBeHighlightedList.size(); i++) {
                // highlighted text is matched literally
                Pattern pattern = Pattern.compile(Pattern.quote(textToBeHighlightedList.get(i)));
                Matcher matcher = pattern.matcher(newText);

                while (matcher.find()) {
                    int start = matcher.start();
                    int end = matcher.end();
                    startEndIndicesList.add(start);
                    startEndIndicesList.add(end);
                }
            }
        }
        return startEndIndicesList;
    }

    public static ArrayList<String> getTextToBeHighlighted(String oldString)
    {
        ArrayList<String> textToBeHighlightedList = new ArrayList<>();
        String substring = "";


        // The lazy match pairs each opening tag with the nearest closing tag, and '.' does not
        // cross line breaks, so a tagged phrase spanning lines is not captured.
        Pattern pattern = Pattern.compile("<em>(.*?)</em>");
        Matcher matcher = pattern.matcher(oldString);
        while (matcher.find())
        {
            // 4 and 5 are the lengths of "<em>" and "</em>", so the tags are trimmed. For
            // "<em>hi</em>" at offset 0 the match ends at 11, giving substring(4, 6) = "hi".
            int start = matcher.start() + 4;
            int end = matcher.end() - 5;
            substring = oldString.substring(start, end);
            if (substring != null)
            {
                textToBeHighlightedList.add(substring);
            }
        }

        return textToBeHighlightedList;
    }

    public static String getNewContentWithRemovedEMTags(String text)
    {
        // Null input throws NullPointerException; the patterns hold no regex metacharacters, so
        // each tag is removed literally.
        String newText = text;
        newText = newText.replaceAll("<em>","");
        newText = newText.replaceAll("</em>","");

        return newText;
    }

    public static String replaceSpaceWithEscapes(String text)
    {
        String newText = text;
        // Only spaces are escaped; other characters that URLs would need encoded are left as they
        // are.
        newText = newText.replaceAll(" ","%20");
        return newText;
    }

    public static SpannableString formatLinksToReadableAndClickable(String textToBeModified, Map<String, String> urlList,final Handler clickHandler)
    {   SpannableString span=null;
        if(textToBeModified != null && urlList != null) {
            // All square brackets are dropped first, then each key found in the text is replaced
            // by its value, so the visible link text is the value.
            String readableText = textToBeModified.replace("[","").replace("]","");
            Set<String> keys = urlList.keySet();
            Iterator<String> iterator = keys.iterator();

            if(iterator != null)
            {
                while(iterator.hasNext())
                {
                    String key = iterator.next();
                    String value = (String) urlList.get(key);
                    if(readableText.contains(key))
                    {
                        // Every occurrence of the key is replaced literally with the value.
                        readableText = readableText.replace(key, value);
                    }
                }

                if(clickableSpanLocations == null) {
                    clickableSpanLocations = new HashMap<>();
                }
                // Collects start, end pairs for all URL values together; a later call with the
                // same original text replaces the list stored for it.
                ArrayList<Integer> clickableSpanLocationList = new ArrayList<>();
                span = new SpannableString(readableText);
                Set<String> keyURL = urlList.keySet();
                // The click target is the map key parsed as a Uri, while the matched and coloured
                // text is the value.
                for (final String keyUrl : keyURL)
                {

                    String val = (String)urlList.get(keyUrl);
                    Matcher matcher = null;
                    try{
                        // Each URL value is matched literally to find where it appears. A
                        // value that is not a valid pattern is skipped, and later entries
                        // still get spans.
                        Pattern pattern = Pattern.compile(Pattern.quote(val));
                        matcher = pattern.matcher(readableText);

                    }catch (PatternSyntaxException e){
                        continue;
                    }
                    int start = 0;
                    int end = 0;
                    while(matcher != null && matcher.find()){

                        start = matcher.start();
                        end = matcher.end();

                        clickableSpanLocationList.add(start);
                        clickableSpanLocationList.add(end);
                        span = CommonUtils.highlightWithColor(span, Color.BLUE,start,end);
                        span = makeLinkClickable(span, start, end, keyUrl, clickHandler);


                    }
                }


                // locations are stored under the original text
                clickableSpanLocations.put(textToBeModified,clickableSpanLocationList);


            }
        }
        return span;
    }

    private static SpannableString makeLinkClickable(SpannableString strBuilder, int start, int end, final String keyURL,final Handler clickHandler)
    {

        if(strBuilder != null) {

            // The empty updateDrawState overrides ClickableSpan's default link colour and
            // underline, so the link's look comes only from the highlight the caller applied.
            final ClickableSpan clickableSpan = new ClickableSpan()
            {
                @Override
                public void updateDrawState(TextPaint textPaint)
                {

                }

                @Override
                public void onClick(View widget) {


                        // A fresh Message carrying the Uri goes to the Handler captured when the
                        // span was made, so that Handler must be non-null when a click happens.
                        Message msg = new Message();
                        msg.obj = Uri.parse(keyURL);
                        clickHandler.sendMessage(msg);

                }
            };
            strBuilder.setSpan(clickableSpan, start, end, 0);
        }
        return strBuilder;
    }


    public static boolean isTouchingWebURLinTextView(SpannableString span, Layout layout, URLSpan[] urlSpans, MotionEvent motionEvent)
    {
        boolean isTouching = false;
        if(urlSpans != null && span != null && layout != null) {

            for (URLSpan ss : urlSpans)
            {
                int indexStart = span.getSpanStart(ss);
                int indexEnd = span.getSpanEnd(ss);

                int touchX = (int) motionEvent.getX();
                int touchY = (int) motionEvent.getY();

                // Maps the touch to a line by its y and then to a character offset on that line by
                // its x. Event coordinates are used as given, so they must be in the layout's
                // frame, and the end offset counts as inside.
                int textOffSetX = layout.getOffsetForHorizontal(layout.getLineForVertical(touchY), touchX);

                if (textOffSetX >= indexStart && textOffSetX <= indexEnd)
                {
                    isTouching = true;
                    break;
                }
            }
        }
        return isTouching;
    }

    public static boolean isTouchingLinkinTextView(Layout layout, MotionEvent motionEvent, String text) {
        boolean isTouching = false;
        if (clickableSpanLocations != null) {

            // Looked up by the same string passed as textToBeModified, brackets included, not by
            // the displayed text; with no entry the result is false.
            ArrayList<Integer> intList = clickableSpanLocations.get(text);

            if (intList != null) {
                for (int i = 0; i < intList.size(); i = i + 2) {
                    int indexStart = intList.get(i);
                    int indexEnd = intList.get(i + 1);

                    int touchX = (int) motionEvent.getX();
                    int touchY = (int) motionEvent.getY();

                    int textOffSetX = layout.getOffsetForHorizontal(layout.getLineForVertical(touchY), touchX);

                    if (textOffSetX >= indexStart && textOffSetX <= indexEnd) {
                        isTouching = true;
                        break;
                    }
                }
            }
        }
        return isTouching;
    }


}
