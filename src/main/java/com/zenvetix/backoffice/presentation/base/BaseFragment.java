package com.zenvetix.backoffice.presentation.base;

import android.app.Fragment;

/**
 * Class Fragment (Base) of the backoffice screens.
 */
public class BaseFragment extends Fragment
{
}
