// Stand-in for ML Kit's barcode result continuation: hands on the scanner's barcode list.
package A0;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.internal.zzh;
import java.util.List;

public final class k_2 implements Continuation<List<J1.a_2>, List<J1.a_2>> {
  public k_2(zzh scanner, int width, int height) {}

  @Override
  public List<J1.a_2> then(Task<List<J1.a_2>> task) throws Exception {
    if (task.getException() != null) throw task.getException();
    return task.getResult();
  }
}
