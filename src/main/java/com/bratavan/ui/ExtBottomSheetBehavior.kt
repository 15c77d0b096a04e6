package com.bratavan.ui

import android.support.design.widget.BottomSheetBehavior
import android.view.View

/** The bottom sheet behaviour BottomSheetContainer creates in code. */
class ExtBottomSheetBehavior<V : View> : BottomSheetBehavior<V>()
