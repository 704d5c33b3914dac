// Stand-in for LeanCloud's Android SDK (not served): a file "uploaded" by copying it into the
// stand-in's files folder (<filesDir>/leancloud/files); its URL is a file:// URL of that copy.
package com.avos.avoscloud;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AVFile {
    private final String name;
    private String localPath;
    private String url;
    private String objectId;

    AVFile(String name, String url, String objectId) {
        this.name = name;
        this.url = url;
        this.objectId = objectId;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath) throws FileNotFoundException {
        if (absoluteLocalPath == null || !new File(absoluteLocalPath).isFile()) {
            throw new FileNotFoundException(absoluteLocalPath);
        }
        AVFile f = new AVFile(name, null, null);
        f.localPath = absoluteLocalPath;
        return f;
    }

    public String getUrl() {
        return url;
    }

    void saveNow() throws AVException {
        if (url != null) return;
        if (localPath == null) throw new AVException("file " + name + " has no data");
        // Here the objectId is 24 hex characters taken from a random UUID, whereas the real SDK
        // takes the id that the LeanCloud server assigns when the file is uploaded.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        File copy = new File(new File(LocalCloud.filesDir(), "files/" + id), new File(name == null ? "file" : name).getName());
        try {
            copy.getParentFile().mkdirs();
            Files.copy(new File(localPath).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AVException("cannot save file " + localPath + ": " + e.getMessage());
        }
        objectId = id;
        url = Uri.fromFile(copy).toString();
    }

    Map<String, Object> toTree() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("__type", "File");
        if (objectId != null) m.put("objectId", objectId);
        if (name != null) m.put("name", name);
        if (url != null) m.put("url", url);
        return m;
    }
}
