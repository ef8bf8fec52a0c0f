/*
 * Opens LessonDetailsActivity for a tapped lesson, passing it under the "lessonItem" extra;
 * nothing happens when the owning fragment has no activity.
 */
package app.audio

import android.content.Intent
import android.view.View
import com.evnono.network.apiv2.LessonsList
import com.evnono.ui.LessonDetailsActivity

class LessonClickListener(private val adapter: ClassesFragment.LessonsAdapter, private val lesson: LessonsList) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.getFragment().activity?.let { activity ->
            val intent = Intent(activity, LessonDetailsActivity::class.java)
            intent.putExtra("lessonItem", lesson)
            activity.startActivity(intent)
        }
    }
}
