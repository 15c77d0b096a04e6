/*
 * A fragment that only inflates the fragment_expired layout and keeps no state; MainActivity swaps
 * it in as the root fragment when AuthBootstrap.start() fails.
 */
package com.bratavan.prisma

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bratavan.udo.android.R

class ExpiredFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_expired, container, false)

        return view

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
