/*
 * Shows a dialog where a sponsor enters a nickname for the sponsor credits and posts it through
 * CreditService. The constructor builds the dialog once and registers with UserModel, so that when
 * credit info arrives the saved name is filled in and the form is shown. show() stores the
 * caller's callback, then on the main thread displays the dialog, refreshes the localized texts,
 * and either prefills the saved nickname or switches to the loading view and asks CreditService to
 * fetch it. Posting hides the keyboard and shows the loading view, then either dismisses the
 * dialog or returns to the form with a warning. The stored callback is invoked with null on
 * success, on the close button and on cancel, so show() must run before any of these can happen.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class CreditPostPopupController {
    Activity activity;
    private LocalizeModel localizeModel;
    private UserModel userModel;
    private CreditService creditService;
    private ShopService shopService;

    private AlertDialog dialog;
    private View loadingView;
    private View formView;
    private TextView subjectTextView;
    private TextView bodyTextView;
    private TextView connectingTextView;
    private TextView warningTextView;
    private TextInputEditText nicknameInput;
    private Button postButton;
    /**
     * Shared by the input filter and isNicknameValid; it is compiled after createDialog, which is
     * fine because the filter only reads it once the user types.
     */
    private Pattern regex;

    /**
     * Set by show() and invoked with null when the dialog finishes, whether by posting, closing or
     * cancelling.
     */
    private ResolveCallback resolve;

    protected enum State {
        Loading,
        Input,
        NoSponsor
    }

    /**
     * Only Loading and Input change visibility; any other value leaves both views as they were.
     */
    private void setState(State state) {
        switch (state) {
            case Loading:
                loadingView.setVisibility(View.VISIBLE);
                formView.setVisibility(View.GONE);
                break;
            case Input:
                loadingView.setVisibility(View.GONE);
                formView.setVisibility(View.VISIBLE);
                break;
        }
    }

    public CreditPostPopupController(
            Activity activity,
            LocalizeModel localizeModel,
            UserModel userModel,
            CreditService creditService,
            ShopService shopService
    ) {
        this.activity = activity;
        this.localizeModel = localizeModel;
        this.userModel = userModel;
        this.creditService = creditService;
        this.shopService = shopService;

        createDialog();

        // 半角英数字・記号とLatin-1の文字のみ許可
        regex = Pattern.compile("^[ -~\u00a1-\u00ff]+$");
        // When UserModel reports updated credit info, onCreditInfoLoaded refills and reveals the
        // form, so a dialog left in Loading by show() recovers.
        this.userModel.setOnCreditInfoUpdate(
                new UserModel.OnCreditInfoUpdate() {
                    public void invoke() {
                        onCreditInfoLoaded();
                    }
                }
        );
    }

    private void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View contentsView = activity.getLayoutInflater().inflate(R.layout.credit_popup, null);

        loadingView = contentsView.findViewById(R.id.loadingView);
        formView = contentsView.findViewById(R.id.formView);
        subjectTextView = contentsView.findViewById(R.id.subjectTextView);
        bodyTextView = contentsView.findViewById(R.id.bodyTextView);
        connectingTextView = contentsView.findViewById(R.id.connectingTextView);
        warningTextView = contentsView.findViewById(R.id.warningTextView);
        nicknameInput = contentsView.findViewById(R.id.nicknameInput);
        postButton = contentsView.findViewById(R.id.postButton);
        // The post button does not close the dialog itself; post() dismisses it only after the
        // server accepts the name.
        postButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    post();
                }
            }
        );

        // 24文字制限
        InputFilter maxLengthFilter = new InputFilter.LengthFilter(24);
        // Returning the source keeps the inserted chunk and returning "" drops it whole, so
        // pasting "ab日" inserts nothing. Because the length filter runs first, this filter sees
        // text already trimmed to fit 24 characters.
        InputFilter jamasFilter =  new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Deletions arrive as an empty source, and the regex needs at least one character,
                // so they must be let through here.
                if (source.equals("")) { // for backspace
                    return source;
                } if(regex.matcher(source).matches()) {
                    return source;
                }
                return "";
            }

        };
        nicknameInput.setFilters(new InputFilter[]{maxLengthFilter, jamasFilter});
        // Runs after every edit, including the setText calls in show() and onCreditInfoLoaded, so
        // the post button always matches the current text.
        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String name = nicknameInput.getText().toString();
                postButton.setEnabled(isNicknamePostable(name));
            }
        });

        {
            /// ローディング画面解除
            formView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }

        builder.setView(contentsView);
        // The close button and cancel (back key or an outside touch) both end in close().
        // dismiss() on success does not fire the cancel listener, so resolve is not invoked twice.
        builder.setNegativeButton(
                localizeModel.getText("credit_button_close"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface popup, int num) {
                        close();
                    }
                }
        );
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface p) {
                close();
            }
        });

        dialog = builder.create();
    }

    /**
     * AlertDialog creates its buttons only when shown, so before dialog.show() this returns early
     * and changes nothing. That is why show() calls it after showing.
     */
    private void refreshUI() {
        Button closeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (closeButton == null) return;

        closeButton.setText(
            localizeModel.getText("credit_button_close")
        );
        postButton.setText(
            localizeModel.getText("credit_button_post")
        );

        JSONObject purchase = shopService.getHighestTierPurchase();
        // With no purchase the tier is 0, which gives the key "tier_0".
        int tier = purchase != null ? purchase.optInt("tier") : 0;

        // ヘッダー
        warningTextView.setText("");
        subjectTextView.setText(
            localizeModel.getText("set_credit_name")
        );

        // N文字までが有効な名前です
        String tierKey = String.format("tier_%d", tier);
        String body = localizeModel.getText("credit_post_desc").replace("${0}", localizeModel.getText(tierKey)).replace("${1}", "24");
        bodyTextView.setText(body);

        // Connecting...
        connectingTextView.setText(localizeModel.getText("connecting"));
    }

    // 入力された名前が投稿可能かどうかを検証(空、または登録済みの名前と同じ場合は不可)
    private boolean isNicknamePostable(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // A null stored nickname never equals the input, so any non-empty name is postable then.
        return !name.equals(userModel.getCreditNickname());
    }

    // 入力された名前が使用可能な文字で構成されているかを検証する
    private boolean isNicknameValid(String name) {
        if(regex.matcher(name).matches()) {
            return true;
        }

        return false;
    }

    private void post() {
        hideKeyboard();

        String nickname = nicknameInput.getText().toString();
        // Hides the form while the request is in flight, so the post button cannot be pressed
        // again.
        setState(State.Loading);
        creditService.postCredit(
            nickname,
            new ResolveCallback() {
                @Override
                public void invoke(Object result) {
                    // On success the dialog is dismissed and the caller is resolved. Any reject
                    // goes to onPostFailed with its reason code.
                    dialog.dismiss();
                    resolve.invoke(null);
                }
            },
            new RejectCallback() {
                @Override
                public void invoke(String name, String message, Object exception) {
                    onPostFailed(name);
                }
            }
        );
    }

    private void onPostFailed(String name) {
        // Posted to the main looper so the view updates run on the UI thread, whichever thread the
        // reject came from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // "already_exists" comes from CreditService when the server reports the name as
                // taken; every other reason code gets the generic failure text.
                if(name.equals("already_exists")) {
                    warningTextView.setText(
                      localizeModel.getText("credit_post_already_exists")
                    );
                } else {
                    warningTextView.setText(
                        localizeModel.getText("credit_post_fail_body")
                    );
                }

                // クレジット投稿失敗
                setState(State.Input);
            }
        });
    }

    /**
     * Does not dismiss the dialog; both paths that call it are already dismissing it.
     */
    private void close() {
        resolve.invoke(null);
    }

    public void show(ResolveCallback resolve) {
        this.resolve = resolve;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
                refreshUI();

                // すでに登録済みの場合、前回の設定を表示する
                // 登録されていない場合は、空の状態にして入力を待つ
                if (userModel.isCreditNameLoaded()) {
                    String nickname = userModel.getCreditNickname();
                    nicknameInput.setText(nickname);
                    // Reposting the unchanged stored name stays disabled, because
                    // isNicknamePostable rejects equality with it.
                    postButton.setEnabled(isNicknamePostable(nickname));
                    setState(State.Input);
                } else {
                    setState(State.Loading);
                    // fetchCreditInfo returns without a request when the feature tag is off or
                    // there is no purchase. In that case the dialog stays in Loading until
                    // UserModel reports an update.
                    creditService.fetchCreditInfo();
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        if (focusedView == null) { // No view has focus
            // Falls back to a new, unattached View when nothing has focus, so there is still a
            // view to ask for a window token.
            focusedView = new View(activity);
        }
        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    private void onCreditInfoLoaded() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setState(State.Input);
                // Setting the stored nickname triggers the text watcher, which disables posting
                // until the name is changed.
                nicknameInput.setText(userModel.getCreditNickname());
                refreshUI();
            }
        });
    }
}
