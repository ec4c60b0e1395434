package cc.zuv.ios.utility;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    /*
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * 创建目录
     *
     * @param dirpath 目录路径
     * @return 目录已存在或创建成功时为 true
     */
    public static boolean mkdir(String dirpath) {
        File file = new File(dirpath);
        // mkdirs() creates any missing parent directories as well; a plain file at the path gives false.
        return (file.isDirectory() || file.mkdirs());
    }

}
