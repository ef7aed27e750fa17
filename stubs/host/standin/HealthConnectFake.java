// Stand-in for the Health Connect system service, which Robolectric does not provide: a fake
// IHealthConnectService published to Robolectric's service manager before MainActivity starts, so
// that getSystemService(HealthConnectManager.class) gives a real manager that calls it. It answers
// readRecords with the records it was handed, of the asked type and time range, or with an error
// while error is set. It answers no other call.
package standin;

import android.health.connect.HealthConnectException;
import android.health.connect.aidl.HealthConnectExceptionParcel;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.internal.datatypes.RecordInternal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowServiceManager;

public final class HealthConnectFake implements InvocationHandler {
    public final List<Record> records = new ArrayList<>();
    public volatile String error;

    public static HealthConnectFake publish(Record... records) {
        HealthConnectFake fake = new HealthConnectFake();
        fake.records.addAll(Arrays.asList(records));
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
            (IHealthConnectService) Proxy.newProxyInstance(IHealthConnectService.class.getClassLoader(), new Class<?>[] {IHealthConnectService.class}, fake));
        return fake;
    }

    @Override public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getName().equals("readRecords")) read((ReadRecordsRequestParcel) args[1], (IReadRecordsResponseCallback) args[2]);
        return null;
    }

    private void read(ReadRecordsRequestParcel request, IReadRecordsResponseCallback callback) throws Exception {
        if (error != null) {
            callback.onError(new HealthConnectExceptionParcel(new HealthConnectException(HealthConnectException.ERROR_INTERNAL, error)));
            return;
        }
        List<RecordInternal<?>> found = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            Record record = records.get(i);
            long time = (record instanceof InstantRecord instant ? instant.getTime() : ((IntervalRecord) record).getStartTime()).toEpochMilli();
            if (record.getRecordType() != request.getRecordType() || time < request.getStartTime() || time >= request.getEndTime()) continue;
            // The service keeps an id and the writing app for each record; one handed without them
            // gets its place in the list and this stand-in's name.
            RecordInternal<?> stored = record.toRecordInternal();
            if (stored.getUuid() == null) stored.setUuid(new UUID(0, i));
            if (stored.getPackageName() == null) stored.setPackageName("standin.healthconnect");
            found.add(stored);
        }
        callback.onResult(new ReadRecordsResponseParcel(new RecordsParcel(found), -1));
    }
}
