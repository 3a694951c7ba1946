// Stands in for the FragNav-style fragment navigator library (not served on Maven Central):
// one stack of fragments per tab, all shown in one container.
package nav.fragment.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class FragmentNavigator {

    public enum TransactionType { PUSH, POP, REPLACE }

    public interface RootFragmentListener {
        Fragment createFragment(int index);
    }

    public interface TransactionListener {
        void onFragmentChanged(Fragment fragment, int index);
        void onBackStackChanged(Fragment fragment, TransactionType transactionType);
    }

    public static class Builder {
        private final Bundle savedState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private TransactionListener transactionListener;
        private RootFragmentListener rootFragmentListener;
        private int tabCount;

        Builder(Bundle savedState, FragmentManager fragmentManager, int containerId) {
            this.savedState = savedState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        public Builder setTransactionListener(TransactionListener listener) {
            transactionListener = listener;
            return this;
        }

        public Builder setRootFragmentListener(RootFragmentListener listener, int count) {
            rootFragmentListener = listener;
            tabCount = count;
            return this;
        }

        public FragmentNavigator build() {
            return new FragmentNavigator(this);
        }
    }

    public static Builder newBuilder(Bundle savedState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedState, fragmentManager, containerId);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final TransactionListener transactionListener;
    private final RootFragmentListener rootFragmentListener;
    private final List<List<Fragment>> stacks = new ArrayList<>();
    private int currentTab;
    private int tagCount;

    /**
     * Unlike FragNav, which rebuilds its tab stacks from the saved bundle, this stub starts every
     * tab empty and uses the bundle only as a sign of a restart. It also has no method to save the
     * stacks.
     */
    private FragmentNavigator(Builder builder) {
        fragmentManager = builder.fragmentManager;
        containerId = builder.containerId;
        transactionListener = builder.transactionListener;
        rootFragmentListener = builder.rootFragmentListener;
        for (int i = 0; i < builder.tabCount; i++) {
            stacks.add(new ArrayList<>());
        }

        // start afresh: drop the pages the fragment manager restored from the previous instance
        if (builder.savedState != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment.getId() == containerId) transaction.remove(fragment);
            }
            transaction.commitNow();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        showTop(transaction);
        transaction.commitNow();
        if (transactionListener != null) transactionListener.onFragmentChanged(getCurrentFrag(), currentTab);
    }

    // attaches the current tab's top fragment, creating the tab's root on first use
    private void showTop(FragmentTransaction transaction) {
        List<Fragment> stack = stacks.get(currentTab);
        if (stack.isEmpty()) {
            Fragment root = rootFragmentListener.createFragment(currentTab);
            stack.add(root);
            transaction.add(containerId, root, generateTag(root));
        } else {
            transaction.attach(stack.get(stack.size() - 1));
        }
    }

    private String generateTag(Fragment fragment) {
        return fragment.getClass().getName() + (++tagCount);
    }

    private Fragment getCurrentFrag() {
        List<Fragment> stack = stacks.get(currentTab);
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public void switchTab(int index) {
        if (index == currentTab) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment current = getCurrentFrag();
        if (current != null) transaction.detach(current);
        currentTab = index;
        showTop(transaction);
        transaction.commitNow();
        if (transactionListener != null) transactionListener.onFragmentChanged(getCurrentFrag(), currentTab);
    }

    public void pushFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.detach(getCurrentFrag());
        transaction.add(containerId, fragment, generateTag(fragment));
        transaction.commitNow();
        stacks.get(currentTab).add(fragment);
        if (transactionListener != null) transactionListener.onBackStackChanged(fragment, TransactionType.PUSH);
    }

    public void popFragment() {
        List<Fragment> stack = stacks.get(currentTab);
        if (stack.size() < 2) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(stack.remove(stack.size() - 1));
        transaction.attach(stack.get(stack.size() - 1));
        transaction.commitNow();
        if (transactionListener != null) transactionListener.onBackStackChanged(getCurrentFrag(), TransactionType.POP);
    }

    public void clearStack() {
        List<Fragment> stack = stacks.get(currentTab);
        if (stack.size() < 2) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        while (stack.size() > 1) {
            transaction.remove(stack.remove(stack.size() - 1));
        }
        transaction.attach(stack.get(0));
        transaction.commitNow();
        if (transactionListener != null) transactionListener.onBackStackChanged(getCurrentFrag(), TransactionType.POP);
    }

    public boolean isRootFragment() {
        return stacks.get(currentTab).size() == 1;
    }

    public int getCurrentTab() {
        return currentTab;
    }
}
