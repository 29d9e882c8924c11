/*
 * A reply with no fields beyond the common envelope of MDCMSResult.
 */
package jp.velvaro.mdcms.result;

public class MDCMSPermitResult extends MDCMSResult
{
}
