/*
 * Finds the upgrade button once, in the constructor. The base class has already looked for a share
 * button, which this card's layout may lack.
 */
package statscards;

import android.view.View;

import com.cyratix.R;

/**
 * Upgrade card, shown to non-premium users: a button that opens the premium screen.
 */
public class UpgradeViewHolder extends StatsCardViewHolder {
    private View upgradeButton;

    public UpgradeViewHolder(View itemView) {
        super(itemView);
        upgradeButton = itemView.findViewById(R.id.upgrade_button);
    }

    public View getUpgradeButton() {
        return upgradeButton;
    }
}
