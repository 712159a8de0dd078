/*
 * Drives fragment navigation inside one activity container from intents. onCreate handles the
 * launch intent only on a fresh start and falls back to the player screen; onNewIntent handles
 * later intents. An intent built by createFragmentIntent carries a FragmentType and transaction
 * flags. processIntent decodes them, and openFragment turns them into a transaction that resets
 * the stack to a new root, shows a dialog, or pushes a screen on the back stack.
 */
package ru.vellanix.apps.ultima.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.IdRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.vellanix.apps.ultima.screen.player.PlayerFragment;
import ru.vellanix.apps.ultima.utils.Utils;
import ru.vellanix.core.Parameters;
import ru.vellanix.core.util.Assertions;

public class ScreenSwitcher {
    private static final String TAG = Utils.tag(ScreenSwitcher.class);
    /**
     * This action marks intents meant for this class, and processIntent ignores any other action.
     */
    private static final String ACTION_FRAGMENT = TAG + ".FRAGMENT";

    private static final String EXTRA_FRAGMENT_TYPE = TAG + "fragmentType";
    private static final String EXTRA_TRANSACTION_FLAGS = TAG + "transactionFlags";

    @IntDef(flag = true, value = {FLAG_REPLACE_ROOT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TransactionFlags {
    }

    /**
     * A bit flag: when set, the back stack is cleared and the target becomes the root screen.
     */
    public static final int FLAG_REPLACE_ROOT = 0x00000001;

    private final FragmentActivity mActivity;
    private final int mContainerId;

    public ScreenSwitcher(@NonNull FragmentActivity activity, @IdRes int containerId) {
        Assertions.throwIfNull(activity);
        mActivity = activity;
        mContainerId = containerId;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        // After recreation the fragment manager restores the screens itself, so the launch intent
        // is not replayed.
        if (savedInstanceState == null) {
            if (!processIntent(mActivity.getIntent())) {
                openPlayer();
            }
        }
    }

    public void onNewIntent(@NonNull Intent intent) {
        Assertions.throwIfNull(intent);
        // The result is ignored, so an unrelated intent leaves the current screens as they are.
        processIntent(intent);
    }

    private void openPlayer() {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        // Replaces the container without a back-stack entry, so the player becomes the root
        // screen.
        fragmentManager
                .beginTransaction()
                .replace(mContainerId, new PlayerFragment())
                .commitAllowingStateLoss();
    }

    private boolean processIntent(@NonNull Intent intent) {
        Assertions.throwIfNull(intent);
        String action = intent.getAction();
        if (ACTION_FRAGMENT.equals(action)) {
            FragmentType fragmentType = intent.getParcelableExtra(EXTRA_FRAGMENT_TYPE);
            @TransactionFlags
            int transactionFlags = intent.getIntExtra(EXTRA_TRANSACTION_FLAGS, 0);
            // All extras, including the type and the flags themselves, are passed on as the
            // argument bundle.
            openFragment(fragmentType, intent.getExtras(), transactionFlags);
            return true;
        }

        return false;
    }

    private void openFragment(@NonNull FragmentType fragmentType, @Nullable Bundle arguments, @TransactionFlags int flags) {
        Assertions.throwIfNull(fragmentType);
        Class<? extends Fragment> fragmentClass = fragmentType.getFragmentClass();

        // Without extras getParameters is not called; a type that requires parameters then fails
        // with IllegalStateException.
        Parameters parameters = (arguments == null) ? null : fragmentType.getParameters(arguments);
        if (parameters == null && fragmentType.isRequiredParameters()) {
            throw new IllegalStateException("FragmentType " + fragmentType + "is required parameters");
        }

        openFragment(fragmentClass, parameters, flags);
    }

    private void openFragment(@NonNull Class<? extends Fragment> fragmentClass, @Nullable Parameters parameters, @TransactionFlags int flags) {
        Assertions.throwIfNull(fragmentClass);
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        // No transaction is attempted once the manager is destroyed or the activity is finishing.
        if (fragmentManager.isDestroyed() || mActivity.isFinishing()) {
            return;
        }

        // Предварительно применяем все отложенные транзакции, чтобы корректно
        // проинициализировать текущий фрагмент.
        fragmentManager.executePendingTransactions();

        Fragment currentFragment = fragmentManager.findFragmentById(mContainerId);

        // Dialogs never replace the root, and other fragments do when FLAG_REPLACE_ROOT is set or
        // the container is empty. Example: flags 0 with the player showing pushes the new screen,
        // while flags 1 clears the stack first.
        boolean replaceRoot = !DialogFragment.class.isAssignableFrom(fragmentClass)
                && ((flags & FLAG_REPLACE_ROOT) == FLAG_REPLACE_ROOT || currentFragment == null);

        // Сбрасываем все предыдущие
        if (replaceRoot) {
            while (fragmentManager.popBackStackImmediate()) ;
            // Read again after popping, since the container now shows the bottom-most fragment.
            currentFragment = fragmentManager.findFragmentById(mContainerId);
        }

        // The class name is the base tag. Dialogs keep it bare so a later request can find them,
        // while screens get the identity hash appended so each tag is unique.
        String tag = fragmentClass.getName();

        Fragment newFragment;
        if (replaceRoot) {
            // If the root already has this class it is kept, and the parameters passed with this
            // request are not applied.
            if (currentFragment == null || currentFragment.getClass() != fragmentClass) {
                newFragment = instantiateFragment(fragmentClass, parameters);
                tag += System.identityHashCode(newFragment);
            } else {
                newFragment = null; // Ничего делать не нужно, текущий фрагмент такого же класса
            }
        } else {
            if (DialogFragment.class.isAssignableFrom(fragmentClass)) {
                Fragment dialogFragment = fragmentManager.findFragmentByTag(tag);
                // A new dialog is created unless one of the same class is already added under this
                // tag, so repeated intents do not stack duplicate dialogs.
                if (dialogFragment == null || dialogFragment.getClass() != fragmentClass || !dialogFragment.isAdded()) {
                    newFragment = instantiateFragment(fragmentClass, parameters);
                    // The screen beneath becomes the target fragment, so the new fragment can
                    // deliver results back to it.
                    newFragment.setTargetFragment(currentFragment, 0);
                } else {
                    newFragment = null; // Ничего делать не нужно, диалог такого же типа добавлен
                }
            } else {
                newFragment = instantiateFragment(fragmentClass, parameters);
                newFragment.setTargetFragment(currentFragment, 0);
                tag += System.identityHashCode(newFragment);
            }
        }

        if (newFragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (DialogFragment.class.isAssignableFrom(fragmentClass)) {
                fragmentTransaction.add(newFragment, tag);
                // Dialogs are added without a container and committed at once, so a request right
                // after this one finds the dialog by tag.
                fragmentTransaction.commitNowAllowingStateLoss();
            } else {
                fragmentTransaction.replace(mContainerId, newFragment, tag);

                fragmentTransaction.setReorderingAllowed(true);
                if (replaceRoot) {
                    // A root replacement commits immediately and adds no back-stack entry, so Back
                    // cannot undo it.
                    fragmentTransaction.commitNowAllowingStateLoss();
                } else {
                    String backStackName = tag;
                    // A pushed screen goes on the back stack under its unique tag and commits
                    // asynchronously.
                    fragmentTransaction.addToBackStack(backStackName);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        }
    }

    @NonNull
    private Fragment instantiateFragment(@NonNull Class<? extends Fragment> fragmentClass, @Nullable Parameters parameters) {
        Assertions.throwIfNull(fragmentClass);
        // The parameters become the argument bundle; null means the fragment gets no arguments.
        Bundle arguments = (parameters == null) ? null : parameters.toBundle();
        String className = fragmentClass.getName();
        return Fragment.instantiate(mActivity, className, arguments);
    }

    @NonNull
    public static Intent createFragmentIntent(@NonNull Context context, @NonNull Class<? extends Activity> activityClass, @NonNull FragmentType fragmentType) {
        Assertions.throwIfNull(context, activityClass, fragmentType);
        // With flags 0 the screen is pushed unless the target container is empty.
        return createFragmentIntent(context, activityClass, fragmentType, 0);
    }

    @NonNull
    public static Intent createFragmentIntent(@NonNull Context context, @NonNull Class<? extends Activity> activityClass, @NonNull FragmentType fragmentType, @TransactionFlags int transactionFlags) {
        Assertions.throwIfNull(context, activityClass, fragmentType);
        Intent intent = new Intent(context, activityClass);
        intent.setAction(ACTION_FRAGMENT);
        // The cast selects the Parcelable overload of putExtra, since the enum is also
        // Serializable and the call would otherwise be ambiguous.
        intent.putExtra(EXTRA_FRAGMENT_TYPE, (Parcelable) fragmentType);
        intent.putExtra(EXTRA_TRANSACTION_FLAGS, transactionFlags);
        return intent;
    }
}
