package cn.net.dorrifen.util;

import org.springframework.util.Assert;

/**
 * 断言工具类：沿用 Spring 的 {@link Assert}，失败时抛出 IllegalArgumentException
 */
public abstract class AssertUtil extends Assert {
}
