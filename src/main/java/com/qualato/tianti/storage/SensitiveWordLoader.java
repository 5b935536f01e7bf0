/*
 * Reads the asset sensitive_words.txt as UTF-8, one word per line, and builds a character trie of
 * nested HashMaps for SensitiveFilter to walk. loadWords runs readWordList and then buildTrie, and
 * returns the trie field. If reading fails, the exception is only logged and the field is returned
 * as it stands, which is null unless an earlier call on this instance built it.
 */
package com.qualato.tianti.storage;

import android.content.Context;

import com.a.a.log.Logger;
import com.a.a.log.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SensitiveWordLoader {

    /*
    词库编码
     */
    private String encoding = "UTF-8";
    private Logger logger = LogManager.getLogger(SensitiveWordLoader.class);
    /*
    词库树
     */
    private HashMap trie;


    /*
    解析构造词库树
   */
    private void buildTrie(Set<String> keyWordSet) {
        // 将敏感词库加入到HashMap中
        trie = new HashMap(keyWordSet.size());
        // Each word walks down from the root and reuses existing children, so shared prefixes
        // share nodes. New nodes start with isEnd "0", and the word's last character sets it to
        // "1". Example: "ab" then "abc" give a, then b with isEnd 1, then c with isEnd 1. An empty
        // line adds no nodes.
        for (String key : keyWordSet) {
            Map node = trie;
            for (int i = 0; i < key.length(); i++) {
                char keyChar = key.charAt(i);
                Object child = node.get(keyChar);
                if (child != null) {
                    node = (Map) child;
                } else {
                    Map<String, String> newMap = new HashMap<String, String>();
                    newMap.put("isEnd", "0");
                    node.put(keyChar, newMap);
                    node = newMap;
                }
                if (i == key.length() - 1) {
                    node.put("isEnd", "1");
                }
            }
        }

    }

    /*
    读取敏感词库
     */
    private Set<String> readWordList(Context context) throws IOException {
        InputStream rawStream = null;
        // Rise exception and quit if cannot find keywords list
        rawStream = context.getResources().getAssets().open("sensitive_words.txt");
        InputStreamReader isr = new InputStreamReader(rawStream, encoding);
        try {
            Set<String> result = new HashSet<String>();
            // Buffering and read file
            BufferedReader brd = new BufferedReader(isr);
            while (true) {
                String line = brd.readLine();
                if (line == null) {
                    break;
                }
                // Lines are kept exactly as read, without trimming, and the set drops duplicates.
                result.add(line);
            }
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            // Close file
            rawStream.close();
            isr.close();
        }

    }

    /*
    加载词库的存在Map中
     */
    public Map loadWords(Context context) {
        try {
            Set<String> words = readWordList(context);
            buildTrie(words);
        } catch (Exception e) {
            logger.debug("", e);
        }
        return trie;
    }


}
