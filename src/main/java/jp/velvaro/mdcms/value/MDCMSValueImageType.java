/*
 * Reordering these constants changes the ordinal, and so the type sent in image URLs.
 */
package jp.velvaro.mdcms.value;

/**
 * What an image id names; the ordinal is sent as the image URL's type.
 */
public enum MDCMSValueImageType
{
    Title, Permit
}
