/*
 * First page of a two-fragment navigation: it inflates fragment_first and, once the view exists,
 * connects button_first to the action that leads to the second page.
 */
package com.evnono

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

/**
 * A simple [Fragment] that navigates to [SecondFragment].
 */
class FirstFragment : Fragment() {

    /**
     * Passes false so the view is not attached here; the fragment manager adds it to the
     * container.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first, container, false)
    }

    /**
     * Only delegates, since this fragment holds no view references to clear.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Looked up from the given view, because the navigation controller is found through the
        // fragment's host.
        view.findViewById<Button>(R.id.button_first).setOnClickListener {
            findNavController().navigate(R.id.action_FirstFragment_to_SecondFragment)
        }
    }
}
