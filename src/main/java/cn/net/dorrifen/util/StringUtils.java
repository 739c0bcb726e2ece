package cn.net.dorrifen.util;

/**
 * 工具类：沿用 Spring 的 {@link org.springframework.util.StringUtils}
 */
public abstract class StringUtils extends org.springframework.util.StringUtils {
}
