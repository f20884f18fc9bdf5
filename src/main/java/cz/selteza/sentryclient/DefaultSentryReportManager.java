package cz.selteza.sentryclient;

import com.getsentry.raven.event.Event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of sentry reports manager. Allow you store reports to files and send them later.
 */
public class DefaultSentryReportManager extends SentryReportManager {
    private static final boolean DEFAULT_HIDE_FILES = false;
    private static final String DEFAULT_EVENT_FILE_EXTENSION = ".err";
    /**
     * A leading dot marks a file as hidden on Unix-like systems.
     */
    private static final String HIDDEN_FILE_PREFIX = ".";

    private boolean hideEventFiles;
    private String folderPath;
    private String fileExtension;

    /**
     * Creates instance of reports manager with specified folder path for reports files.
     * 
     * @param folderPath
     */
    public DefaultSentryReportManager(String folderPath) {
        this(folderPath, DEFAULT_HIDE_FILES);
    }

    /**
     * Creates instance of reports manager with specified folder path for reports files. Hide property specify, if all
     * output files will be hidden.
     * 
     * @param folderPath
     * @param hideEventFiles
     */
    public DefaultSentryReportManager(String folderPath, boolean hideEventFiles) {
        this(folderPath, DEFAULT_EVENT_FILE_EXTENSION, hideEventFiles);
    }

    /**
     * Creates instance of reports manager with specified folder path for reports files. Hide property specify, if all
     * output files will be hidden. File extension defines extension of output files.
     * 
     * @param folderPath
     * @param fileExtension
     * @param hideEventFiles
     */
    public DefaultSentryReportManager(String folderPath, String fileExtension, boolean hideEventFiles) {
        super();
        this.folderPath = folderPath;
        this.fileExtension = fileExtension;
        this.hideEventFiles = hideEventFiles;
    }

    @Override
    void storeEvent(Event event) {
        try {
            String filePrefix = "";
            if (hideEventFiles) {
                filePrefix = HIDDEN_FILE_PREFIX;
            }
            // For a hidden file with the default extension, the name is "." followed by the event
            // id and ".err", so each event id maps to one file.
            String fileName = filePrefix + event.getId().toString() + fileExtension;

            File outFile;
            // An existing file for the same event id is deleted first, so the new serialized event
            // replaces it.
            if ((outFile = new File(folderPath + File.separator + fileName)).exists()) {
                outFile.delete();
            }

            // Creates the report folder on the first store, so that creating the file does not
            // fail on a missing directory.
            outFile.getParentFile().mkdirs();
            outFile.createNewFile();

            try (FileOutputStream fileOutput = new FileOutputStream(outFile);
                 ObjectOutputStream out = new ObjectOutputStream(fileOutput)) {
                out.writeObject(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    List<Event> getStoredEvents() {
        List<Event> events = new ArrayList<>();
        try {
            File dir;
            if ((dir = new File(folderPath)).exists()) {
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Only the extension is matched, so hidden files with the "." prefix are
                        // read too. Any other file with that extension in the folder is also
                        // tried.
                        return name.endsWith(fileExtension);
                    }
                });
                for (File f : files) {
                    Event e;
                    // A file that cannot be read gives null and is skipped, so one bad file does
                    // not stop the others.
                    if ((e = deserializeEvent(f)) != null) {
                        events.add(e);
                        // A read event leaves its file; if sending it fails again, it is stored anew.
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return events;
    }

    /**
     * Returns null when the file cannot be read.
     */
    private Event deserializeEvent(File eventFile) {
        Event event = null;

        try (FileInputStream fileInput = new FileInputStream(eventFile);
             ObjectInputStream in = new ObjectInputStream(fileInput)) {
            event = (Event) in.readObject();
        } catch (InvalidClassException e) {
            // The serialized form does not match the Event class now loaded, so it can never be
            // read. The file is deleted so it is not retried on every call. Other failures leave
            // the file in place.
            eventFile.delete();
            event = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return event;
    }
}
