package cn.net.dorrifen.util;

/**
 * 工具类：沿用 Spring 的 {@link org.springframework.util.FileCopyUtils}
 */
public abstract class FileCopyUtils extends org.springframework.util.FileCopyUtils {
}
