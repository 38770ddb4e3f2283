package unnamed;

import android.view.View;

/**
 * What the game page's fragments hand to their activity.
 */
public interface GameMainCallback {
    void onAddAppBtnClicked(View view);

    void onGameItemClicked(View view);

    void onGameItemLongClicked(View view);

    void onBackToMain();

    void onShortcutClicked();

    void onCloseClicked();
}
