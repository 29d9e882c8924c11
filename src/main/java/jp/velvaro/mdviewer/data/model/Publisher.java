package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class Publisher extends BaseModel {

    public String publisherId;
    public String publisherName;
    public String publisherKana;

    /**
     * save() runs before returning. publisherId must be non-null, because the table declares it NOT
     * NULL.
     */
    public static Publisher create(String publisherId, String publisherName, String publisherKana) {
        Publisher publisher = new Publisher();
        publisher.publisherId = publisherId;
        publisher.publisherName = publisherName;
        publisher.publisherKana = publisherKana;
        publisher.save();
        return publisher;
    }
}
