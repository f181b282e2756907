// Stand-in for androidx.fragment.app.Fragment (androidx.fragment is not served here): the
// framework Fragment, whose requestPermissions(String[], int) PermissionUtils calls.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
