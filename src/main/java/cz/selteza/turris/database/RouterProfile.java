package cz.selteza.turris.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cz.selteza.turris.TurrisApplication;
import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.notification.NotificationUtility;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents data saved in the {@code router_profile_model} table in the database. <br/>
 * Each router is identified by its {@link Long}-type database identifier. See {@link #getId()}.
 */
public class RouterProfile {

    private static final String COLUMN_BOARD_NAME = "board_name";

    private static final String COLUMN_CLIENT_CERTIFICATE = "client_certificate";

    private static final String COLUMN_CLIENT_KEY = "client_key";

    private static final String COLUMN_HOST_NAME = "host_name";

    /**
     * "Id" is ActiveAndroid's default primary-key column, which every table gets without declaring
     * it.
     */
    private static final String COLUMN_ID = "Id";

    private static final String COLUMN_NAME = "name";

    private static final String COLUMN_SERVER_CERTIFICATE = "server_certificate";

    /**
     * The active router's id is kept outside the database, in private SharedPreferences under this
     * key.
     */
    private static final String LAST_USED_ROUTER_KEY = "lastUsedRouter";

    private static final String PREFERENCES_NAME = "lastUsedRouterPref";

    /**
     * Algorithm names passed to the JCA factories below.
     */
    private static final String RSA_KEY = "RSA";

    private static final String X509_KEY = "X.509";

    /**
     * To have object representation of registered router in the database, we use active android
     * framework. This field contains object which represents actual values saved in database
     * and so it can be used for retrieving or saving of values.
     */
    final RouterProfileModel routerProfileModel;

    /**
     * Instances are only made through toRegisteredRouter, so the wrapped model is never null.
     */
    private RouterProfile(RouterProfileModel registeredRouterSnapshot) {
        this.routerProfileModel = registeredRouterSnapshot;
    }

    /**
     * This method will create new registered router in the database. The router contains name,
     * host name, board name, client certificate and key for connection and also server certificate.
     *
     * @param name                     name (alias) of the router set by user
     * @param hostName                 host name of router
     * @param boardName                board name of router
     * @param clientCertificate        client certificate, which is used during connection to router
     * @param clientKey                client certificate key, which is used during connection to router
     * @param serverCertificate        server certificate of router
     *
     * @return newly created and already saved {@link RouterProfile}
     */
    public static RouterProfile createNewRegisteredRouter(
            String name,
            String hostName,
            String boardName,
            byte[] clientCertificate,
            byte[] clientKey,
            byte[] serverCertificate) {

        // The schema marks every column notNull and the name unique. Callers can use
        // existsRouterWithName before creating a router to avoid a duplicate name.
        final RouterProfileModel routerProfileModel = new RouterProfileModel();

        // set model values
        routerProfileModel.name = name;
        routerProfileModel.hostName = hostName;
        routerProfileModel.boardName = boardName;
        routerProfileModel.clientCertificate = clientCertificate;
        routerProfileModel.clientKey = clientKey;
        routerProfileModel.serverCertificate = serverCertificate;

        // save model into database
        routerProfileModel.save();

        // The model is saved before it is wrapped, so it already has the database id that getId
        // and setAsActive depend on.
        return toRegisteredRouter(routerProfileModel);
    }

    /**
     * This method returns true, if there is already any registered router.
     *
     * @return true, if there is already any registered router, otherwise false.
     */
    public static synchronized boolean existsRouter() {
        // limit(1) is used because only the existence of any row matters, not the count.
        return new Select().from(RouterProfileModel.class).limit(1).exists();
    }

    /**
     * This method will check for router with given {@code name} (alias), if they already exists.
     * If so, returns true
     *
     * @param name current name of router to be checked
     *
     * @return true, if registered router with desired name already exists, otherwise false
     */
    public static synchronized boolean existsRouterWithName(String name) {
        return new Select()
                .from(RouterProfileModel.class)
                .where(COLUMN_NAME + " = ?", name)
                .exists();
    }

    /**
     * Names are unique, so a taken host name gets a number: "host", "host 2", "host 3"...
     *
     * @param hostName host name of the router
     *
     * @return the host name, numbered if a router already has that name
     */
    public static String getFreeRouterName(String hostName) {
        String name = hostName;
        for (int number = 2; existsRouterWithName(name); number++) {
            name = hostName + " " + number;
        }
        return name;
    }

    /**
     * This method returns the router, which is currently active, for this, it loads router id from
     * shared preferences, therefore the attribute {@code context} is required.
     *
     * @param context context from application layer
     *
     * @return router with id saved in shared preferences as last used active router, or {@code null},
     * if such router doesn't exist anymore or not even existed.
     */
    public static synchronized RouterProfile getActiveRouter(Context context) {
        // A null context gives null rather than an exception.
        if (context != null) {
            final SharedPreferences lastUsedRouterPreferences
                    = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (lastUsedRouterPreferences != null) {
                // -1 stands for "nothing stored". No saved row has that id, so loading it gives
                // null.
                final long activeRouterId
                        = lastUsedRouterPreferences.getLong(LAST_USED_ROUTER_KEY, -1);

                // This also gives null when the stored id belongs to a router that has since been
                // deleted.
                return toRegisteredRouter(RouterProfileModel.load(RouterProfileModel.class, activeRouterId));
            }
        }
        return null;
    }

    /**
     * This method provide access to all registered routers.
     *
     * @return list of {@link RouterProfile}.
     */
    public static List<RouterProfile> getAllRegisteredRouters() {
        // Highest id first, so the most recently added router heads the list.
        final List<RouterProfileModel> routerProfiles
                = new Select()
                .from(RouterProfileModel.class)
                .orderBy(COLUMN_ID + " DESC")
                .execute();

        // An empty table yields an empty list.
        return toRegisteredRouterList(routerProfiles);
    }

    /**
     * This method provide access to last saved (added) registered router.
     *
     * @return instance of {@link RouterProfile}.
     */
    public static RouterProfile getLastRegisteredRouter() {
        // Ids grow with each insert, so the highest id is the most recently added profile. An
        // empty table gives null.
        final RouterProfileModel routerProfile
                = new Select()
                .from(RouterProfileModel.class)
                .orderBy(COLUMN_ID + " DESC")
                .limit(1)
                .executeSingle();

        return toRegisteredRouter(routerProfile);
    }

    /**
     * This method provides access to routers by database id.
     *
     * @param id id of database RouterProfile, not real router id.
     * @return instance of {@link RouterProfile} from database.
     */
    public static synchronized RouterProfile getRegisteredRouterWithId(Long id) {
        // A null id short-circuits to null without querying.
        if (id == null) {
            return null;
        }

        return toRegisteredRouter(
                new Select()
                        .from(RouterProfileModel.class)
                        .where(COLUMN_ID + " = ?", id)
                        .executeSingle());
    }

    /**
     * This method returns instance of {@link RSAPrivateKey} from given {@code data}. The data should
     * be valid format otherwise it allocates exception.
     *
     * @param data {@code byte array} with representation of {@link RSAPrivateKey}.
     *
     * @return instance of {@link RSAPrivateKey}, or {@code null} if error occurred during parsing.
     */
    @Nullable
    public static RSAPrivateKey getRsaPrivateKeyFromBytes(@NonNull byte[] data) {
        try {
            // The bytes must be a PKCS#8 encoding. Only the two checked exceptions are caught and
            // turned into null; anything else propagates.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(data);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA_KEY);
            return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            TurrisLog.error(RouterProfile.class,
                    "Cannot get RSA private key from bytes data!", e);
        }
        return null;
    }

    /**
     * This method returns instance of {@link X509Certificate} from given {@code data}. The data should
     * be valid format otherwise it allocates exception.
     *
     * @param data {@code byte array} with representation of {@link X509Certificate}.
     *
     * @return instance of {@link X509Certificate}, or {@code null} if error occurred during parsing.
     */
    @Nullable
    public static X509Certificate getX509CertificateFromBytes(@NonNull byte[] data) {
        try {
            // generateCertificate reads one certificate from the stream, in either DER or PEM
            // form. Any further bytes are ignored.
            final InputStream certificateInputStream = new ByteArrayInputStream(data);
            final CertificateFactory certificateFactory = CertificateFactory.getInstance(X509_KEY);

            return (X509Certificate) certificateFactory.generateCertificate(certificateInputStream);
        } catch (CertificateException e) {
            TurrisLog.error(RouterProfile.class,
                    "Cannot get X509 certificate from bytes data!", e);
        }
        return null;
    }

    /**
     * This method checks if given {@code registeredRouterSnapshot} is not null and if not, creates
     * new {@link RouterProfile}. If null is given, null is returned.
     *
     * @param registeredRouterSnapshot {@link RouterProfileModel} to be added to {@link RouterProfile}
     *
     * @return new {@link RouterProfile}, or null if {@code registeredRouterSnapshot} is null
     */
    private static RouterProfile toRegisteredRouter(RouterProfileModel registeredRouterSnapshot) {
        // Null passes through, so every finder returns null for "no such row".
        if (registeredRouterSnapshot != null) {
            return new RouterProfile(registeredRouterSnapshot);
        }
        return null;
    }

    /**
     * This method tries to convert list of {@link RouterProfileModel}s into {@link RouterProfile}s.
     * This method calls {@link #toRegisteredRouter(RouterProfileModel)} method for every item from list
     * of {@link RouterProfileModel}.
     *
     * @param registeredRouterSnapshotList list of {@link RouterProfileModel}s to be converted
     *
     * @return new instance of {@code List<RouterProfile>}
     *
     * @see #toRegisteredRouter(RouterProfileModel)
     */
    private static List<RouterProfile> toRegisteredRouterList(List<RouterProfileModel> registeredRouterSnapshotList) {
        // A null list stays null; it is not turned into an empty list.
        if (registeredRouterSnapshotList == null) {
            return null;
        }
        List<RouterProfile> registeredRouters = new ArrayList<>();

        for (RouterProfileModel registeredRouterSnapshot : registeredRouterSnapshotList) {
            registeredRouters.add(toRegisteredRouter(registeredRouterSnapshot));
        }
        return registeredRouters;
    }

    /**
     * This method deletes actual {@link RouterProfileModel}s from database and also deletes all
     * notifications saved for this model.
     *
     * @param turrisApplication This parameter is needed to set information about active router id (in
     *                          shared preferences), so when router is deleted, active router is not
     *                          shown again.
     */
    public void delete(TurrisApplication turrisApplication) {
        // Only the database work is covered by the transaction. The preference change, the
        // system-notification removal and the event are not undone if a later step throws.
        ActiveAndroid.beginTransaction();
        try {
            // check if this registered router is active, if so, remove information about that
            final RouterProfile lastUsedRouter = RouterProfile.getActiveRouter(turrisApplication);
            // getActiveRouter may return null, and equals handles that by returning false.
            if (equals(lastUsedRouter)) {
                // Dropping the key makes getActiveRouter fall back to -1, so the deleted router is
                // never reported as active.
                SharedPreferences.Editor editor = turrisApplication.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
                editor.remove(LAST_USED_ROUTER_KEY);
                editor.apply();
            }

            // delete all related user notifications
            UserNotification.deleteAllUserNotificationsForRouterProfile(this);

            routerProfileModel.delete();

            // remove notifications if any for this router profile
            NotificationUtility.removeNotification(turrisApplication, routerProfileModel.getId(), null);

            // notif that profile is deleted
            turrisApplication.getEventBus().post(new RouterProfileDeletedEvent());

            // This is reached only if every step above succeeded. Otherwise endTransaction rolls
            // back the deletions.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * This method compares {@code RouterProfile}-based objects.  Returns {@code true} if the
     * passed object is {@code RouterProfile}-based and has the same database identifier as this
     * object.
     *
     * @param object other object with which this should be compared.
     *
     * @return {@code true} if this object is the same as the {@code object} argument;
     * {@code false} otherwise.
     */
    @Override
    public boolean equals(Object object) {
        // Two wrappers are equal when their models are equal, so separate RouterProfile instances
        // loaded for the same row compare equal.
        if (object == null) {
            return false;
        }
        if (!(object instanceof RouterProfile)) {
            return false;
        }

        return this.routerProfileModel.equals(((RouterProfile) object).routerProfileModel);
    }

    public String getBoardName() {
        return routerProfileModel.boardName;
    }

    public byte[] getClientCertificate() {
        return routerProfileModel.clientCertificate;
    }

    public byte[] getClientKey() {
        return routerProfileModel.clientKey;
    }

    public String getHostName() {
        return routerProfileModel.hostName;
    }

    public Long getId() {
        return routerProfileModel.getId();
    }

    public String getName() {
        return routerProfileModel.name;
    }

    public byte[] getServerCertificate() {
        return routerProfileModel.serverCertificate;
    }

    /**
     * This method renames current name of router.
     * <p/>
     * After it, RouterProfileRenamedEvent is posted with the new version on RouterProfile
     */
    public void rename(TurrisApplication turrisApplication, String newName) {
        // The new name is subject to the unique constraint on the name column.
        routerProfileModel.name = newName;
        routerProfileModel.save();

        // Subscribers receive this same instance, already carrying the new name.
        turrisApplication.getEventBus().post(new RouterProfileRenamedEvent(this));
    }

    public void setAsActive(TurrisApplication turrisApplication, boolean goToInitialScreen) {
        final SharedPreferences lastUsedRouterPreferences = turrisApplication
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = lastUsedRouterPreferences.edit();
        // apply() writes to disk asynchronously, but updates the in-memory preferences at once, so
        // getActiveRouter sees the new id immediately.
        editor.putLong(LAST_USED_ROUTER_KEY, routerProfileModel.getId());
        editor.apply();

        // The event is posted only after the id is stored, so subscribers calling getActiveRouter
        // get this profile.
        turrisApplication.getEventBus().post(new RouterProfileActiveEvent(this, goToInitialScreen));
    }

    @Override
    public String toString() {
        return "RouterProfile: " + getName() + " (" + getHostName() + ")";
    }

    /**
     * This class represents data saved in the table in the database. We also need other objects
     * which can be used in the framework, for this we use {@link RouterProfile} class.
     */
    @Table(name = "router_profile_model")
    public static class RouterProfileModel extends Model {

        /**
         * Name (alias) of router, which user sets to be better recognizable.
         */
        @Column(name = COLUMN_NAME, notNull = true, unique = true)
        private String name;

        /**
         * Board name of the router.
         */
        @Column(name = COLUMN_BOARD_NAME, notNull = true)
        private String boardName;

        /**
         * Host name of the paired router.
         */
        @Column(name = COLUMN_HOST_NAME, notNull = true)
        private String hostName;

        /**
         * Client certificate which is used during connection to the router.
         */
        @Column(name = COLUMN_CLIENT_CERTIFICATE, notNull = true)
        private byte[] clientCertificate;

        /**
         * Client key, which is used during connection to the router.
         */
        @Column(name = COLUMN_CLIENT_KEY, notNull = true)
        private byte[] clientKey;

        /**
         * Server certificate of the router.
         */
        @Column(name = COLUMN_SERVER_CERTIFICATE, notNull = true)
        private byte[] serverCertificate;

    }

    /**
     * Posted when a {@link RouterProfile} is renamed.
     */
    public static class RouterProfileRenamedEvent {

        /**
         * The same instance that was renamed, not a reloaded copy.
         */
        final RouterProfile routerProfile;

        private RouterProfileRenamedEvent(RouterProfile routerProfile) {
            this.routerProfile = routerProfile;
        }

        public RouterProfile getRouterProfile() {
            return routerProfile;
        }
    }

    /**
     * Posted when a {@link RouterProfile} is set as active.
     */
    public static class RouterProfileActiveEvent {

        private final RouterProfile activeRouterProfile;

        private final boolean goToInitialScreen;

        /**
         * The constructor is private, so only RouterProfile can post this event.
         */
        private RouterProfileActiveEvent(RouterProfile activeRouterProfile, boolean goToInitialScreen) {
            this.activeRouterProfile = activeRouterProfile;
            this.goToInitialScreen = goToInitialScreen;
        }

        public RouterProfile getActiveRouterProfile() {
            return activeRouterProfile;
        }

        public boolean isGoToInitialScreen() {
            return goToInitialScreen;
        }
    }

    /**
     * Posted when a {@link RouterProfile} is deleted.
     */
    public static class RouterProfileDeletedEvent {

        /**
         * It carries no payload. Subscribers must re-query to find out what remains.
         */
        private RouterProfileDeletedEvent() {
        }
    }
}
