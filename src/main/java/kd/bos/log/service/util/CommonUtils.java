package kd.bos.log.service.util;

public class CommonUtils {

    /**
     * The modify content as the text stored in the content column. Null stays null.
     */
    public static String getLogContent(String modifyContent) {
        // The content is returned unchanged: {"a":1} is stored as {"a":1}.
        return modifyContent;
    }
}
