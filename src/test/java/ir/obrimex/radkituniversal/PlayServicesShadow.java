package ir.obrimex.radkituniversal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for Google Play services, which Robolectric lacks: their API calls succeed (here
 * only OtpActivity's SmsRetriever start, after which it registers its SmsReceiver). Set for every
 * test in robolectric.properties, so all test classes share one sandbox (and one set of stand-ins).
 */
@Implements(GoogleApi.class)
public class PlayServicesShadow {
    @Implementation
    protected <TResult, A extends Api.AnyClient> Task<TResult> doWrite(TaskApiCall<A, TResult> call) {
        return Tasks.forResult(null);
    }
}
