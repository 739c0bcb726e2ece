/*
 * Offers a static validateAttribute entry point taking any number of ImageMetadata values.
 */
package cn.net.dorrifen.service;

import cn.net.dorrifen.domain.ImageMetadata;

public class ValidateConfigParameter {
	public static void validateAttribute(ImageMetadata ...imageMetadata) {
	}
}
