package cn.net.dorrifen.util;

/**
 * 工具类：沿用 Spring 的 {@link org.springframework.util.ObjectUtils}
 */
public abstract class ObjectUtils extends org.springframework.util.ObjectUtils {
}
