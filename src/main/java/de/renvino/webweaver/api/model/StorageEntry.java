package de.renvino.webweaver.api.model;

/**
 * A file kept on the server, such as a mail's attachment.
 */
public class StorageEntry {

    private final String name;
    private final String serverId;

    public StorageEntry(String name, String serverId) {
        this.name = name;
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public String getServerId() {
        return serverId;
    }
}
