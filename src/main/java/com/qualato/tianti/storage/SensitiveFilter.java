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
    public int matchLength(String str, int start, int matchType) {
        int matchFlag = 0;//已匹配的字符数
        int endFlag = 0;//匹配到的最后一个完整词的长度
        Map nowMap = wordTree;
        for (int i = start; i < str.length(); i++) {
            char keyChar = str.charAt(i);
            // A null wordTree throws here when loading has failed.
            nowMap = (Map) nowMap.get(keyChar);
            if (nowMap != null) {
                matchFlag = matchFlag + 1;
                //如果为末端,最小匹配规则
                if ("1".equals(nowMap.get("isEnd"))) {
                    endFlag = matchFlag;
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
        if (endFlag != 0) {
            return endFlag;
        } else {
            return 0;
        }
    }


    /*
     * 识别敏感词，并替换成指定字符
     */
    public String replaceWords(String str, int matchType, String replaceChar) {
        String resultStr = str;
        Set<String> matchedList = findWords(str, matchType);
        for (String word : matchedList) {
            // replaceAll reads each word as a regex, so words with regex characters change what
            // gets replaced.
            resultStr = resultStr.replaceAll(word, repeatString(replaceChar, word.length()));
        }
        return resultStr;
    }

    /*
     * 识别敏感词，返回一个敏感词集合
     */
    public Set<String> findWords(String str, int matchType) {
        Set<String> sensitiveWords = new HashSet<String>();
        for (int i = 0; i < str.length(); i++) {
            int len = matchLength(str, i, matchType);
            if (len > 0) {    //如果存在，加入集合中
                sensitiveWords.add(str.substring(i, i + len));
                // Skips past the match so overlapping words are not reported.
                i = i + len - 1;
            }
        }
        return sensitiveWords;
    }

}
