/*
 * Callback contract that receives a selected rectangle, or a reset notice.
 */
package app.pivo.android.plussdk.util;

import android.graphics.Rect;

public interface IActionSelector {

	void onSelect(Rect rect);

	void onReset();

}
