// Stand-in for the platform's Health Connect service. On a phone that service stores the records;
// Robolectric has none (getSystemService("healthconnect") is null). With this shadow and its Manager
// in a test's @Config, every context hands out a HealthConnectManager, so the real connect-client
// library finds Health Connect available and talks to it, and the manager keeps inserted records in
// memory, deleting them by type and time range as asked. Like the service, it refuses a whole insert
// when the app holds no write permission for one of its record types.
package pro.valtevio.stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowHealthConnect extends ShadowContextImpl {
    private static final List<Record> RECORDS = new ArrayList<>();

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if (!Context.HEALTHCONNECT_SERVICE.equals(name)) return super.getSystemService(name);
        return ReflectionHelpers.callConstructor(HealthConnectManager.class,
            ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
            ClassParameter.from(IHealthConnectService.class, null));
    }

    /** The records the service holds now, in insertion order. */
    public static List<Record> records() {
        synchronized (RECORDS) {
            return new ArrayList<>(RECORDS);
        }
    }

    @Implements(value = HealthConnectManager.class, isInAndroidSdk = false)
    public static class Manager {
        @Implementation
        protected void insertRecords(List<Record> records, Executor executor,
                OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
            for (Record r : records) {
                String permission = writePermission(r);
                if (!granted(permission)) {
                    executor.execute(() -> callback.onError(new HealthConnectException(HealthConnectException.ERROR_SECURITY,
                        "Caller doesn't hold " + permission)));
                    return;
                }
            }
            synchronized (RECORDS) {
                for (Record r : records) {
                    r.getMetadata().setId(UUID.randomUUID().toString());
                    RECORDS.add(r);
                }
            }
            executor.execute(() -> callback.onResult(new InsertRecordsResponse(records)));
        }

        @Implementation
        protected void deleteRecords(Class<? extends Record> recordType, TimeRangeFilter filter, Executor executor,
                OutcomeReceiver<Void, HealthConnectException> callback) {
            TimeInstantRangeFilter range = (TimeInstantRangeFilter) filter;
            synchronized (RECORDS) {
                RECORDS.removeIf(r -> recordType.isInstance(r) && within(time(r), range));
            }
            executor.execute(() -> callback.onResult(null));
        }

        @Resetter
        public static void reset() {
            synchronized (RECORDS) {
                RECORDS.clear();
            }
        }
    }

    /** NutritionRecord needs android.permission.health.WRITE_NUTRITION, and so on. */
    private static String writePermission(Record r) {
        String type = r.getClass().getSimpleName().replaceFirst("Record$", "");
        return "android.permission.health.WRITE_" + type.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
    }

    /** Granted as the app's package info records it, which is where connect-client reads it too. */
    private static boolean granted(String permission) {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info;
        try {
            info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (info.requestedPermissions[i].equals(permission)) {
                return (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
            }
        }
        return false;
    }

    private static Instant time(Record r) {
        return r instanceof IntervalRecord ? ((IntervalRecord) r).getStartTime() : ((InstantRecord) r).getTime();
    }

    private static boolean within(Instant t, TimeInstantRangeFilter range) {
        return !t.isBefore(range.getStartTime()) && t.isBefore(range.getEndTime());
    }
}
