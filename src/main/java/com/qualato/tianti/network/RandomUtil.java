package com.qualato.tianti.network;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;

import java.util.Random;

public class RandomUtil {
    private static Logger logger = LogManager.getLogger(RandomUtil.class);
    //Generates a random string that serves as the id of every request that is sent to the server
    public static String generateRandomString(){
        // 62 characters with 6 picks gives 62^6 = 56,800,235,584 possible ids. A new Random is
        // made for each call.
        String chars = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
        Random random=new Random();
        StringBuffer gen=new StringBuffer();
        for(int i=0;i<6;i++){
            gen.append(chars.charAt(random.nextInt(chars.length())));
        }
        return gen.toString();
    }
}
