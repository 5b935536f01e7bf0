/*
 * Builds and shows dialogs of ten numbered types: two-button prompts, single-button hints, plain
 * and horizontal progress, password and change-password inputs, and a seek-bar picker. Static
 * factories fill the pending fields (type, texts, flags, callback, progress values), and all but
 * createProgressDialog call show() at once. On the first show, onCreate inflates the layout for
 * the type, finds whichever views it has, binds listeners and copies the fields into them. The
 * positive button branches on which subinterface the single stored callback implements. After
 * showing, applyWindowStyle makes the window transparent, fixes its pixel width and removes
 * default margins.
 */
package com.qualato.tianti.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.activity.SettingActivity;
import com.qualato.tianti.storage.DensityUtil;

/**
 * 自定义Dialog
 * <p>
 * 包含：
 * 1、普通只有确定和取消按钮，包含标题和内容的Dialog。
 * 2、带Edit的Dialog，包含输入框，一般用于输入密码。
 * 3、进度条Dialog。
 */
public class LoadingDialog extends AlertDialog {
    /**
     * Kept for inflating layouts and converting dp to pixels, both of which happen in onCreate.
     */
    private Context context;

    /**
     * Selects both layout and button behaviour; setType accepts only 1 to 10, and the constructor
     * starts it at 1.
     */
    private int type; // 弹窗类型 / 基本样式
    private String title; // 标题
    private String message; // 内容
    private String positiveText, negativeText; // 确认、取消按钮标题
    private boolean cancelable, canceledOnTouchOutside; // 是否可取消
    private ButtonCallback callback; // 点击回调
    /**
     * Width in pixels. It starts at 224dp, onCreate may replace it for types 2, 4, 5, 8 and 9, and
     * it is applied both to the content view's layout params and to the window.
     */
    private int dialogWidth; // 弹窗宽度
    /**
     * When true, the positive button closes the dialog before the callback runs; the password
     * factories pass false so the callback's return value decides.
     */
    private boolean dismissOnConfirm = true;

    private TextView titleView, messageView; // 标题、内容
    private Button positiveButton, negativeButton; // 确认、取消按钮
    private View contentView; // 布局
    private ProgressBar progressBar; // 进度条
    private TextView percentView, sizeView; // 百分比，长度
    private CheckBox checkBox; // 密码编辑时的check
    private EditText passwordEdit, newPasswordEdit, confirmEdit; // 密码输入框
    private SeekBar seekBar;  // 进度条拖动
    /**
     * The value -1 means the seek bar is left alone: onCreate sets neither its position nor its
     * listener.
     */
    private int initialProgress = -1; // 进度条初始位置
    private SeekBarCallback seekListener;
    /**
     * Both stay -1 unless createHorizontalProgressDialog sets them; onCreate copies them into
     * whatever progress bar the layout has.
     */
    private int maxProgress = -1, currentProgress = -1; // 进度条最大值、当前值
    /**
     * -250 marks "keep the layout's own gravity"; onCreate passes any other value to setGravity.
     */
    private int messageGravity = -250; // 内容对齐方式

    /**
     * The type defaults to 1, so a dialog built directly uses the universal two-button layout; the
     * factories overwrite it through setType.
     */
    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
        this.type = 1;
        dialogWidth = DensityUtil.dpToPx(context, 224f);// 设置dialog宽度
    }

    /**
     * Base type of the one callback field. Every implementation receives negative clicks, but the
     * positive listener ignores one that matches none of the subinterfaces below.
     */
    public interface ButtonCallback {
        void onNegativeClick(); // 取消时调用
    }

    /**
     * 确定按钮的点击回调接口
     */
    public interface ConfirmDialogListener extends ButtonCallback {
        /**
         * Runs after the optional dismiss, and the listener returns right after it, so the dialog
         * stays open unless dismissOnConfirm has already closed it.
         */
        void onConfirm();
    }

    /**
     * 密码对话框按钮的监听回调
     */
    public interface PasswordConfirmCallback extends ButtonCallback {
        /**
         * 点击确认按钮时的回调
         *
         * @param passwordEdit 密码输入框，可以取出里面的文本进行判断
         * @return 密码是否通过判断，如果返回true，则对话框dismiss，否则弹窗不消失
         */
        boolean onPasswordConfirm(EditText passwordEdit);
    }

    /**
     * 修改密码对话框按钮的监听回调
     */
    public interface ChangePasswordCallback extends ButtonCallback {
        /**
         * 点击确认按钮时的回调
         *
         * @param oldPasswordEdit 原密码输入框，可以取出里面的文本进行判断
         * @param newPasswordEdit 新密码输入框，可以取出里面的文本进行判断
         * @param confirmEdit     确认密码输入框，可以取出里面的文本进行判断
         * @return 密码是否通过判断，如果返回true，则对话框dismiss，否则弹窗不消失
         */
        boolean onChangePasswordConfirm(EditText oldPasswordEdit, EditText newPasswordEdit, EditText confirmEdit);
    }

    /**
     * 进度条拖动时的回调
     */
    public interface SeekBarCallback {
        void onTrackingStarted(SeekBar seekBar);

        /**
         * Also receives the message view, so the listener can rewrite the displayed value, which
         * starts at the initial progress plus one.
         */
        void onSeekProgressChanged(SeekBar seekBar, TextView messageView, int progress, boolean fromUser);

        void onTrackingStopped(SeekBar seekBar);
    }

    /**
     * 点击确认按钮时带回进度条的回调
     */
    public interface SeekBarConfirmCallback extends ButtonCallback {
        /**
         * Receives the live SeekBar so its progress can be read. No dismiss follows it unless
         * dismissOnConfirm closed the dialog first, as it does by default for the seek-bar
         * factory.
         */
        void onSeekBarConfirm(SeekBar seekBar);
    }

    /**
     * 创建一个修改密码Dialog，可取消、点击外部不取消、点击确认时不自动关闭
     *
     * @param context  context
     * @param type     dialog 类型
     * @param title    标题
     * @param callback 修改密码监听回调接口
     * @return Dialog对象
     */
    public static LoadingDialog showInputDialog(Context context, int type, String title, final ChangePasswordCallback callback) {
        // Passes a null message and dismissOnPositive false, so the dialog stays until
        // onChangePasswordConfirm returns true. Only types 8 and 9 bind the three edit fields; any
        // other type hands nulls to the callback.
        return createDialogWithToggle(context, type, title, null, true, false, false, callback);
    }

    /**
     * Writes every field directly and then shows. setType throws IllegalArgumentException for a
     * type outside 1..10 before anything is displayed. With a null callback the buttons only
     * dismiss.
     */
    public static LoadingDialog createDialog(Context context, int type, String title, String message, String positiveText, String negativeText,
                                             boolean cancelable, boolean canceledOnTouchOutside, boolean dismissOnConfirm, int messageGravity, ButtonCallback callback) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setType(type);
        if (callback != null) {
            dialog.setCallback(callback);
        }
        dialog.title = title;
        dialog.message = message;
        dialog.positiveText = positiveText;
        dialog.negativeText = negativeText;
        dialog.cancelable = cancelable;
        dialog.canceledOnTouchOutside = canceledOnTouchOutside;
        dialog.dismissOnConfirm = dismissOnConfirm;
        dialog.messageGravity = messageGravity;
        // Must come last, because onCreate reads the fields only once during the first show; later
        // field writes would not reach the views.
        dialog.show();
        return dialog;
    }

    /**
     * 创建一个只有 确定 和 取消 按钮的Dialog。
     *
     * @param context       context 必要
     * @param dialogType    dialog 类型
     * @param title         title 标题
     * @param message       内容
     * @param cancelable    可否取消
     * @param cancelOutside 是否点击外部区域取消
     * @param callback      按钮的点击回调
     * @return Dialog对象
     */
    public static LoadingDialog createDialogWithButtons(Context context, int dialogType, String title, String message, boolean cancelable, boolean cancelOutside, ButtonCallback callback) {
        // Button labels come from string resources, the message is centred, and confirm always
        // dismisses before the callback runs.
        return createDialog(context, dialogType, title, message,
                context.getString(AppResources.StringRes.dialog_positive),
                context.getString(AppResources.StringRes.dialog_negative),
                cancelable, cancelOutside, true, Gravity.CENTER, callback);
    }

    /**
     * 创建一个有 确定 和 取消 按钮的Dialog，可指定点击确认时是否先关闭弹窗。
     *
     * @param context           context
     * @param dialogType        dialog 类型
     * @param title             标题
     * @param message           内容
     * @param cancelable        可否取消
     * @param cancelOutside     是否点击外部区域取消
     * @param dismissOnPositive 点击确认时是否先关闭弹窗
     * @param callback          按钮的点击回调
     * @return Dialog对象
     */
    public static LoadingDialog createDialogWithToggle(Context context, int dialogType, String title, String message,
                                                       boolean cancelable, boolean cancelOutside, boolean dismissOnPositive, ButtonCallback callback) {
        return createDialog(context, dialogType, title, message,
                context.getString(AppResources.StringRes.dialog_positive),
                context.getString(AppResources.StringRes.dialog_negative),
                cancelable, cancelOutside, dismissOnPositive, Gravity.CENTER, callback);
    }

    /**
     * 创建只有文本内容的进度条Dialog
     *
     * @param context context
     * @param title   文本内容，一般不提供动态更换的可能性
     * @return 进度条Dialog的对象（尚未显示）
     */
    public static LoadingDialog createProgressDialog(Context context, String title) {
        // Unlike the other factories this one does not show. While titleView is still unbound,
        // setTitle stores the text in the title field, and onCreate applies it when the dialog is
        // shown.
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setType(5);
        dialog.title = title;
        dialog.cancelable = false;
        dialog.canceledOnTouchOutside = false;
        return dialog;
    }

    /**
     * 创建微信风格的进度条Dialog
     *
     * @param context         context 必要
     * @param title           标题
     * @param maxProgress     最大值
     * @param currentProgress 当前进度
     * @return HorizontalProgressDialog对象
     */
    public static LoadingDialog createHorizontalProgressDialog(Context context, String title, int maxProgress, int currentProgress) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setType(6);
        dialog.title = title;
        dialog.cancelable = false;
        dialog.canceledOnTouchOutside = false;
        // The values are only stored here. show() runs onCreate, which puts them on the bar, so
        // updateProgress can be called once this method returns.
        dialog.maxProgress = maxProgress;
        dialog.currentProgress = currentProgress;
        dialog.show();
        return dialog;
    }

    /**
     * 创建一个SeekBarDialog
     *
     * @param context         context
     * @param title           标题
     * @param currentProgress 当前值
     * @param seekListener    进度条回调
     * @param callback        按钮回调
     * @return SeekBarDialog
     */
    public static LoadingDialog createSeekBarDialog(Context context, String title, int currentProgress,
                                                    SeekBarCallback seekListener, ButtonCallback callback) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setType(10);
        if (callback != null) {
            dialog.setCallback(callback);
        }
        dialog.title = title;
        // The displayed value is one more than the seek position; for example, currentProgress 4
        // shows "5".
        dialog.message = String.valueOf(currentProgress + 1);
        dialog.positiveText = context.getString(AppResources.StringRes.dialog_positive);
        dialog.negativeText = context.getString(AppResources.StringRes.dialog_negative);
        dialog.cancelable = true;
        dialog.canceledOnTouchOutside = false;
        // Stored for onCreate, which applies it. A value of -1 skips both the initial position and
        // the registration of the seek listener.
        dialog.initialProgress = currentProgress;
        dialog.seekListener = seekListener;
        dialog.show();
        return dialog;
    }

    /**
     * 创建确认框弹窗，只有一个确认按钮。
     *
     * @param context         context
     * @param title           标题
     * @param message         内容
     * @param positiveText    确认按钮文本
     * @param cancelable      可否取消
     * @param cancelOutside   可否取消
     * @return 返回Dialog对象，持有该对象可手动控制取消。
     */
    public static LoadingDialog createHintDialog(Context context, String title, String message, String positiveText, boolean cancelable, boolean cancelOutside) {
        // Type 3 has no negative button, so negativeText is null, and with a null callback the
        // confirm button only dismisses.
        return createDialog(context, 3, title, message, positiveText, null, cancelable, cancelOutside, true, Gravity.CENTER, null);
    }

    public static LoadingDialog createHintDialogWithGravity(Context context, String title, String message, String positiveText, boolean cancelable, boolean cancelOutside, int gravity) {
        // Type 4 uses the same hint layout, but widened to 275dp with a 200dp confirm button, and
        // it applies the caller's gravity to the message.
        return createDialog(context, 4, title, message, positiveText, null, cancelable, cancelOutside, true, gravity, null);
    }

    /**
     * 根据标题属性创建一个密码Dialog，点击确认时不自动关闭
     *
     * @param context      context
     * @param title        标题
     * @param cancelable   按返回键是否取消
     * @param cancelOutSide 是否点击外部取消
     * @param callback 点击按钮的回调，确认时调用
     *             {@link PasswordConfirmCallback#onPasswordConfirm(EditText)}
     * @return PasswordInputDialog对象
     * @see #createDialogWithToggle(Context, int, String, String, boolean, boolean, boolean, ButtonCallback)
     */
    public static LoadingDialog createPasswordDialog(Context context, String title, boolean cancelable, boolean cancelOutSide, ButtonCallback callback) {
        // Type 7 with dismissOnPositive false: the dialog stays open until onPasswordConfirm
        // returns true, which then reaches the final dismiss in the positive listener.
        return createDialogWithToggle(context, 7, title, null, cancelable, cancelOutSide, false, callback);
    }

    /**
     * Private, so only the factories change the type, and each value they pass is checked against
     * the 1..10 range.
     */
    private void setType(int type) {
        if (type < 1 || type > 10) {
            throw new IllegalArgumentException();
        }
        this.type = type;
    }

    private void setCallback(ButtonCallback callback) {
        this.callback = callback;
    }

    /**
     * 更新进度的方法, 只有在showDialog后面才能调用
     *
     * @param completedLen 当期位置进度
     * @param totalLen     总进度
     */
    public void updateProgress(int completedLen, long totalLen) {
        // Valid only for type 6, and only after show(), because progressBar, percentView and
        // sizeView are bound in onCreate.
        if (type != 6) {
            throw new RuntimeException("current type is not horizontal progress");
        }
        // The fraction is taken against the bar's max, not against totalLen. For example, max 200
        // and completedLen 50 give 0.25, shown as 25%; with totalLen 4096 the size text is the
        // formatted 1024 over the formatted 4096. The cast to int truncates, so 0.999 shows 99%.
        float progress = 1.0f * completedLen / progressBar.getMax();
        progressBar.setProgress(completedLen);
        int progressInt = (int) (progress * 100);
        percentView.setText(progressInt + "%");
        sizeView.setText(WalletManager.formatSize((long) (totalLen * progress)) + "/" + WalletManager.formatSize(totalLen));
    }

    /**
     * Only type 5 responds; other types ignore the call. Before onCreate the text is kept in title
     * for later. Afterwards it goes straight to the view and the field is left unchanged.
     */
    public void setTitle(String newTitle) {
        if (type == 5) {
            if (titleView != null) {
                titleView.setText(newTitle);
                return;
            }
            title = newTitle;
        }
    }

    /**
     * Runs once, from the first show(), and builds everything from the fields the factories
     * assigned, so those fields must be set before showing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Each case inflates its layout and binds only the views that layout has. Views a type
        // lacks stay null, and the null checks below skip them.
        switch (type) {
            case 1: // 1为一般Dialog
                contentView = inflater.inflate(AppResources.LayoutRes.dialog_universal, null);
                titleView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_universal_title_text);
                messageView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_universal_message_text);
                positiveButton = (Button) contentView.findViewById(AppResources.IdRes.dialog_universal_positive_button);
                negativeButton = (Button) contentView.findViewById(AppResources.IdRes.dialog_universal_negative_button);
                break;
            case 2:
                contentView = inflater.inflate(AppResources.LayoutRes.dialog_universal, null);
                titleView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_universal_title_text);
                messageView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_universal_message_text);
                positiveButton = (Button) contentView.findViewById(AppResources.IdRes.dialog_universal_positive_button);
                negativeButton = (Button) contentView.findViewById(AppResources.IdRes.dialog_universal_negative_button);
                dialogWidth = DensityUtil.dpToPx(context, 275f);
                break;
            case 3: // 只有一个按钮的提示框
                contentView = inflater.inflate(AppResources.LayoutRes.dialog_hint, null);
                titleView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_hint_title_text);
                messageView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_hint_message_text);
                positiveButton = (Button) contentView.findViewById(AppResources.IdRes.dialog_hint_confirm_button);
                break;
            case 4:
                contentView = inflater.inflate(AppResources.LayoutRes.dialog_hint, null);
                titleView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_hint_title_text);
                messageView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_hint_message_text);
                positiveButton = (Button) contentView.findViewById(AppResources.IdRes.dialog_hint_confirm_button);
                dialogWidth = DensityUtil.dpToPx(context, 275f);
                break;
            case 5: // 只有标题栏的进度条
                contentView = inflater.inflate(AppResources.LayoutRes.dialog_progress, null);
                titleView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_progress_title_text);
                progressBar = (ProgressBar) contentView.findViewById(AppResources.IdRes.dialog_progress_bar);
                dialogWidth = DensityUtil.dpToPx(context, 188f);
                break;
            case 6: // 微信风格进度条
                contentView = inflater.inflate(AppResources.LayoutRes.dialog_progress_horizontal, null);
                titleView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_progress_horizontal_title_text);
                progressBar = (ProgressBar) contentView.findViewById(AppResources.IdRes.dialog_progress_horizontal_bar);
                percentView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_progress_horizontal_percent_text);
                sizeView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_progress_horizontal_size_text);
                break;
            case 7: // 密码输入框
                contentView = inflater.inflate(AppResources.LayoutRes.dialog_password_input_new, null);
                titleView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_password_input_title_text);
                positiveButton = (Button) contentView.findViewById(AppResources.IdRes.dialog_password_input_positive_button);
                negativeButton = (Button) contentView.findViewById(AppResources.IdRes.dialog_password_input_negative_button);
                passwordEdit = (EditText) contentView.findViewById(AppResources.IdRes.dialog_password_input_edit);
                checkBox = (CheckBox) contentView.findViewById(AppResources.IdRes.dialog_password_input_check);
                break;
            case 8:
            case 9:
                contentView = inflater.inflate(AppResources.LayoutRes.dialog_change_password, null);
                titleView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_password_title);
                positiveButton = (Button) contentView.findViewById(AppResources.IdRes.dialog_password_positive_button);
                negativeButton = (Button) contentView.findViewById(AppResources.IdRes.dialog_password_negative_button);
                passwordEdit = (EditText) contentView.findViewById(AppResources.IdRes.dialog_password_old_edit);
                newPasswordEdit = (EditText) contentView.findViewById(AppResources.IdRes.dialog_password_new_edit);
                confirmEdit = (EditText) contentView.findViewById(AppResources.IdRes.dialog_password_confirm_edit);
                checkBox = (CheckBox) contentView.findViewById(AppResources.IdRes.dialog_password_display_check);
                dialogWidth = DensityUtil.dpToPx(context, 275f);
                // Type 9 hides the old-password label and field, but the field stays bound and is
                // still passed to the callback and to the visibility toggle.
                if (type == 9) {
                    contentView.findViewById(AppResources.IdRes.dialog_password_old_title).setVisibility(View.GONE);
                    passwordEdit.setVisibility(View.GONE);
                }
                break;
            case 10: // SeekBar 弹窗
                contentView = inflater.inflate(AppResources.LayoutRes.dialog_seekbar, null);
                titleView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_seek_title_text);
                messageView = (TextView) contentView.findViewById(AppResources.IdRes.dialog_seek_content_text);
                positiveButton = (Button) contentView.findViewById(AppResources.IdRes.dialog_seek_positive_button);
                negativeButton = (Button) contentView.findViewById(AppResources.IdRes.dialog_seek_negative_button);
                seekBar = (SeekBar) contentView.findViewById(AppResources.IdRes.dialog_seek_bar);
                break;
        }

        // 设置宽度
        if (contentView != null) {
            // An inflated view with a null root has no layout params until it is attached, so the
            // width change is posted to run after setView and the first layout.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = contentView.getLayoutParams();
                    ((FrameLayout.LayoutParams) params).width = dialogWidth;
                    ((FrameLayout.LayoutParams) params).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    contentView.setLayoutParams(params);
                }
            });
            setView(contentView);
        }

        if (positiveButton != null) {
            // Type 4 widens its single button to 200dp.
            if (type == 4) { // 修改宽度
                ViewGroup.LayoutParams params = positiveButton.getLayoutParams();
                params.width = DensityUtil.dpToPx(context, 200f);
                positiveButton.setLayoutParams(params);
            }

            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When this is true the dialog has already closed, so a password callback that
                    // returns false cannot keep it open.
                    if (dismissOnConfirm) {
                        dismiss();
                    }

                    // A callback that implements several subinterfaces gets only the first match
                    // in this chain. The confirm and seek-bar branches return without a second
                    // dismiss.
                    if (callback instanceof ConfirmDialogListener) {
                        ((ConfirmDialogListener) callback).onConfirm();
                        return;
                    } else if (callback instanceof PasswordConfirmCallback) {
                        boolean isFinished = ((PasswordConfirmCallback) callback).onPasswordConfirm(passwordEdit);
                        if (!isFinished) {
                            return;
                        }
                    } else if (callback instanceof ChangePasswordCallback) {
                        boolean isFinished = ((ChangePasswordCallback) callback).onChangePasswordConfirm(passwordEdit, newPasswordEdit, confirmEdit);
                        if (!isFinished) {
                            return;
                        }
                    } else if (callback instanceof SeekBarConfirmCallback) {
                        ((SeekBarConfirmCallback) callback).onSeekBarConfirm(seekBar);
                        return;
                    } else {
                        // 其他 callback 不做处理
                        return;
                    }

                    // Reached only when a password or change-password callback returns true.
                    dismiss();
                }
            });
        }

        if (negativeButton != null) {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes first and then notifies any callback type, since onNegativeClick sits
                    // on the base interface.
                    dismiss();
                    if (callback != null) {
                        callback.onNegativeClick();
                    }
                }
            });
        }

        if (titleView != null) {
            titleView.setText(title);
        }

        if (messageView != null) {
            messageView.setText(message);
            // Every factory that goes through createDialog passes a real gravity. The seek-bar
            // factory keeps -250, so its layout's gravity stays.
            if (messageGravity != -250) { // 进行修改
                messageView.setGravity(messageGravity);
            }
        }

        if (checkBox != null) { // 只有密码编辑才会调用
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EditText[] views;
                    // Picks exactly the fields bound for the type: one for type 7, and three for
                    // types 8 and 9, including the hidden old field of type 9.
                    if (type == 7) {
                        views = new EditText[]{passwordEdit};
                    } else if (type == 8 || type == 9) {
                        views = new EditText[]{passwordEdit, newPasswordEdit, confirmEdit};
                    } else {
                        return;
                    }

                    // The checked state and the chosen fields go to
                    // SettingActivity.setPasswordVisible.
                    SettingActivity.setPasswordVisible(isChecked, views);
                }
            });
        }

        if (seekBar != null && initialProgress != -1) {
            // The position is set before the listener is attached, so this initial setProgress
            // does not reach seekListener.
            seekBar.setProgress(initialProgress);

            if (seekListener != null) {
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        seekListener.onSeekProgressChanged(seekBar, messageView, progress, fromUser);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        seekListener.onTrackingStarted(seekBar);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        seekListener.onTrackingStopped(seekBar);
                    }
                });
            }
        }

        if (progressBar != null) {
            // Copies the stored values to the bar of type 5 or type 6.
            progressBar.setProgress(currentProgress);
            progressBar.setMax(maxProgress);
        }

        setCancelable(cancelable); // 按返回键取消
        setCanceledOnTouchOutside(canceledOnTouchOutside); // 点击外部是否消失

        // Called last, so the custom view given to setView above is in place when AlertDialog
        // builds its content.
        super.onCreate(savedInstanceState);
    }

    /**
     * On the first call, super.show() runs onCreate, which may change dialogWidth, so the window
     * is styled afterwards with the final width.
     */
    @Override
    public void show() {
        super.show();

        applyWindowStyle(this, dialogWidth);
    }

    /**
     * Requires a showing dialog. Makes the window background transparent, fixes the width in pixels
     * and centres the window.
     */
    public static void applyWindowStyle(AlertDialog dialog, int dialogWidth) {
        // The window's decor and content child are only relied on once the dialog is showing; an
        // earlier call throws.
        if (!dialog.isShowing()) {
            throw new RuntimeException("need show dialog first");
        }

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent background leaves only the inflated layout's own background visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (window != null) {
            WindowManager.LayoutParams attributesParams = window.getAttributes();

            // Sets the width in pixels and centres the window; the height keeps its existing
            // value.
            attributesParams.width = dialogWidth;
            attributesParams.gravity = Gravity.CENTER;

            window.setAttributes(attributesParams);

            // Works on the first child of the window's content frame and on that child's direct
            // children.
            FrameLayout frame = (FrameLayout) window.getDecorView().findViewById(android.R.id.content);
            ViewGroup outParentView = (ViewGroup) frame.getChildAt(0);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) outParentView.getLayoutParams();

            // Margins are cleared only when a horizontal margin is present; top and bottom margins
            // on their own are left as they are.
            if (params.leftMargin != 0 || params.rightMargin != 0) {
                params.rightMargin = 0;
                params.leftMargin = 0;
                params.topMargin = 0;
                params.bottomMargin = 0;
                outParentView.setLayoutParams(params);

                for (int i = 0; i < outParentView.getChildCount(); i++) { // 清空View内部的padding
                    View view = outParentView.getChildAt(i);
                    // Only visible children lose their padding; hidden children keep theirs.
                    if (view.getVisibility() == View.VISIBLE) {// 可见才生效
                        view.setPadding(0, 0, 0, 0);
                    }
                }
            }
        }
    }

}
