/*
 * A reply that adds permit_list, the listed permits, to the common envelope.
 */
package jp.velvaro.mdcms.result;

import java.util.List;

import jp.velvaro.mdcms.result.object.MDCMSPermit;

public class MDCMSDownloadListResult extends MDCMSResult
{
    public List<MDCMSPermit> permit_list;
}
