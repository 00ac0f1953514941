/*
 * Abstract base joining Binder and IInterface for service-side stubs.
 */
package auth;

import android.os.Binder;
import android.os.IInterface;

public abstract class BinderStub extends Binder implements IInterface {
}
