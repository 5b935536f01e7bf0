/*
 * Finds and masks sensitive words using the nested-map trie that SensitiveWordLoader builds at
 * construction. findWords calls matchLength at each position, and replaceWords masks every
 * distinct word found. MATCH_MIN stops at the shortest word ending on a path, while MATCH_MAX
 * keeps walking to the longest one.
 */
package com.qualato.tianti.storage;

import android.content.Context;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SensitiveFilter {

    public static int MATCH_MIN = 1;
    public static int MATCH_MAX = 2;
    /*
    敏感词库
     */
    private Map wordTree = null;

    /*
    * 构造方法，初始化
    */
    public SensitiveFilter(Context context) {
        SensitiveWordLoader sensitiveWordLoader = new SensitiveWordLoader();
        wordTree = sensitiveWordLoader.loadWords(context);
    }

    /**
     * Returns pattern repeated len times, e.g. ("*", 3) gives "***". A len of 1 or less yields one
     * copy.
     */
    private String repeatString(String pattern, int len) {
        String seed = pattern;
        for (int i = 1; i < len; i++) {
            seed += pattern;
        }
        return seed;
    }

    /*
      查找敏感词的长度
     */
    public int matchLength(String text, int start, int matchType) {
        int matchedCount = 0;//已匹配的字符数
        int wordLength = 0;//匹配到的最后一个完整词的长度
        // The walk goes one character at a time from start. Child nodes are keyed by Character
        // beside the "isEnd" marker, and the walk stops at the first character with no child.
        Map node = wordTree;
        for (int i = start; i < text.length(); i++) {
            char keyChar = text.charAt(i);
            node = (Map) node.get(keyChar);
            if (node != null) {
                matchedCount = matchedCount + 1;
                //如果为末端,最小匹配规则
                if ("1".equals(node.get("isEnd"))) {
                    wordLength = matchedCount;
                    if (SensitiveFilter.MATCH_MIN == matchType) {
                        break;
                    }
                }

            } else { //不匹配
                break;
            }
        }
        // Chars matched past the last word end are not counted. With "ab" and "abcd", "abcx"
        // returns 2 under MATCH_MAX.
        if (wordLength != 0) {
            return wordLength;
        } else {
            return 0;
        }
    }


    /*
     * 识别敏感词，并替换成指定字符
     */
    public String replaceWords(String text, int matchType, String replaceChar) {
        String resultStr = text;
        Set<String> matchedWords = findWords(text, matchType);
        for (String word : matchedWords) {
            // Each found word is passed to replaceAll as a regular expression. Every occurrence in
            // the text becomes replaceChar repeated once per character of the word.
            resultStr = resultStr.replaceAll(word, repeatString(replaceChar, word.length()));
        }
        return resultStr;
    }

    /*
     * 识别敏感词，返回一个敏感词集合
     */
    public Set<String> findWords(String text, int matchType) {
        Set<String> sensitiveWords = new HashSet<String>();
        for (int i = 0; i < text.length(); i++) {
            int len = matchLength(text, i, matchType);
            if (len > 0) {    //如果存在，加入集合中
                sensitiveWords.add(text.substring(i, i + len));
                // The scan jumps past each match so matches don't overlap. In "abab" with the word
                // "ab", matches start at 0 and 2, and the set keeps "ab" once.
                i = i + len - 1;
            }
        }
        return sensitiveWords;
    }

}
