// Stand-in for XXPermissions' fragment (not served): the type only.
package com.hjq.permissions;

import android.app.Fragment;

public class PermissionFragment extends Fragment {}
