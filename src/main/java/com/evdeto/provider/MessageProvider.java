/*
 * Fetches a user's messages from the backend, keeps the latest list in the shared mMessages field,
 * and hands results back to an activity's UI thread. Each public method starts a background thread
 * that calls a synchronized private worker, then posts either a DataRunnable with the data or an
 * ExceptionRunnable with the ServerException through caller.runOnUiThread. A
 * UserSessionNotValidException goes to its Handle method instead. The two list loaders replace
 * mMessages, while the image lookup, markNews and updateNews read it, so those act only after a
 * list has been loaded. loadMessages also fills every message's drawable in parallel and reuses
 * the cached list for an interval set in resources.
 */
package com.evdeto.provider;

import android.os.Process;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.MessageBackend;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.ProviderData;
import com.evdeto.exception.ExceptionRunnable;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.MessageForUser;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessageProvider {
    private static String TAG = MessageProvider.class.getSimpleName();

    /**
     * Single shared instance, created by getInstance on its first call.
     */
    static MessageProvider instance = null;

    /**
     * Last loaded message list together with its load date, which loadMessages reads through
     * getRecentDate. It stays null until a load succeeds and is replaced whole on each reload,
     * never merged.
     */
    private ProviderData<ArrayList<MessageForUser>> mMessages = null;

    private MessageProvider() {
        mMessages = null;
    }

    static public MessageProvider getInstance() {
        if (instance == null)
            instance = new MessageProvider();
        return instance;
    }

    /**
     * Sends the share list for one message and returns at once. Failures are only logged, and the
     * caller is never told whether the call worked.
     */
    public synchronized void sharedMessageUserIdentifers(final String userId, final String messageId, final List<String> shareIds) {

        Runnable r = new Runnable() {
            public void run() {
                // Android priorities grow weaker as the number rises, so 9 sits well below the
                // default of 0 and network work yields to the UI thread.
                Process.setThreadPriority(9);
                try {
                    MessageBackend.sharedMessageUserIdentifers(userId, messageId, shareIds);
                } catch (ServerException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    Tools.Log(e);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Reloads the list without images, which also replaces mMessages, and counts entries whose
     * read flag is false or null. An unset flag therefore counts as unread: flags true, null,
     * false give 2. When the backend returns no list the count is 0.
     */
    private synchronized ProviderData<Integer> loadNumOfMessages() throws ServerException, UserSessionNotValidException {
        ProviderData<ArrayList<MessageForUser>> msgs = loadMessagesNoImages();
        int counter = 0;
        if (msgs != null && msgs.getData() !=null) {
            for (MessageForUser mfu : msgs.getData()
                    ) {
                if (mfu.getIsRead() == null || !mfu.getIsRead())
                    counter++;
            }
        }
        return new ProviderData<>(counter);
    }

    /**
     * Nothing is posted unless both caller and runnable are non-null, so a call without a callback
     * only refreshes mMessages.
     */
    public void loadNumOfMessages(final AppCompatActivity caller, final DataRunnable<Integer> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {
            public void run() {
                Process.setThreadPriority(9);
                try {
                    ProviderData<Integer> numOfMessages = loadNumOfMessages();
                    if (runnable != null && caller != null) {
                        runnable.setData(numOfMessages.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * The posted data is null when nothing is cached yet or messageId is not in the cached list.
     */
    public void loadImageForMessage(final AppCompatActivity caller, final DataRunnable<MessageForUser> runnable, final String messageId, final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {
            public void run() {
                Process.setThreadPriority(9);
                try {
                    ProviderData<MessageForUser> messageForUser = loadImageForMessage(messageId);
                    if (runnable != null && caller != null) {
                        runnable.setData(messageForUser.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "loadImageForMessage");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Always calls the backend with the stored user id and the business id, and never uses the
     * cache. No drawables are fetched here.
     */
    private synchronized ProviderData<ArrayList<MessageForUser>> loadMessagesNoImages() throws ServerException, UserSessionNotValidException {
        ProviderData<ArrayList<MessageForUser>> tempMessages = new ProviderData<>(MessageBackend.GetMessagesForUserBybusiness(AppPreferences.getString(AppWrapper.getAppWrapper(), R.string.pref_user_id), Tools.getBusinessId()));

        // Stored before returning so later image lookups, markNews and updateNews work on this
        // list.
        mMessages = tempMessages;
        return tempMessages;
    }

    /**
     * Looks messageId up in the cached list and fetches its drawable only when the entry exists
     * and has none yet. The drawable is set on the cached entry itself, so later calls reuse it.
     * With no cache or an unknown id it returns a ProviderData holding null and makes no backend
     * call.
     */
    private synchronized ProviderData<MessageForUser> loadImageForMessage(String messageId) throws ServerException, UserSessionNotValidException {
        boolean reloadNews = true;

        MessageForUser currMfu = null;
        if (this.mMessages != null) {
            for (MessageForUser mfu : this.mMessages.getData()) {
                if (mfu.getMessage().getId().equals(messageId)) {
                    currMfu = mfu;
                    break;
                }
            }
            if (currMfu == null) {
                reloadNews = false;
            }
            if (currMfu != null && currMfu.getDrawable() != null) {
                reloadNews = false;
            }
        }
        // When mMessages is null, reloadNews stays true, so the currMfu check is what keeps the
        // fetch from running.
        if (reloadNews && currMfu != null) {
            String id = currMfu.getMessage().getId();
            currMfu.setDrawable(MediaBackend.GetMessageDrawable(id));
        }


        return new ProviderData<>(currMfu);
    }

    /**
     * Reuses the cached list while it is younger than R.integer.minute_by_ms milliseconds;
     * otherwise it reloads and fetches every drawable. For example, a list loaded 20000 ms ago is
     * reused if that resource is larger than 20000, and reloaded if not.
     */
    private synchronized ProviderData<ArrayList<MessageForUser>> loadMessages() throws ServerException, UserSessionNotValidException, InterruptedException {

        Date current = Calendar.getInstance().getTime();
        boolean reloadNews = true;
        if (this.mMessages != null) {
            // Age of the cache in milliseconds, measured from the date held by the cached
            // ProviderData.
            long diff = current.getTime() - this.mMessages.getRecentDate().getTime();
            if (diff < AppWrapper.getAppWrapper().getResources().getInteger(R.integer.minute_by_ms)) {
                reloadNews = false;
            }
        }
        if (reloadNews) {
            this.mMessages = new ProviderData<>(MessageBackend.GetMessagesForUserBybusiness(AppPreferences.getString(AppWrapper.getAppWrapper(), R.string.pref_user_id), Tools.getBusinessId()));
            // async load images
            if (this.mMessages != null && this.mMessages.getData() != null) {
                // One thread per message fetches its image. Joining them all means the list comes
                // back only after every fetch has ended. The lock is held the whole time, so other
                // synchronized calls wait.
                ArrayList<Thread> threads = new ArrayList<>();
                for (MessageForUser mfu : this.mMessages.getData()) {
                    Thread t = new Thread(new LoadMessageImage(mfu));
                    t.start();
                    threads.add(t);
                }
                for (Thread t : threads) {
                    // An interrupt here escapes as InterruptedException. mMessages then already
                    // holds the new list, and some of its drawables may still be unset.
                    t.join();
                }
            }
        }
        return mMessages;
    }

    /**
     * On success the full list, with drawables, goes to the callback. A cached list is posted as
     * is, with no network call.
     */
    public void loadMessages(final AppCompatActivity caller, final DataRunnable<ArrayList<MessageForUser>> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {
            public void run() {
                Process.setThreadPriority(9);
                Tools.Log(TAG, "loadMessages start");
                try {
                    ProviderData<ArrayList<MessageForUser>> messages = loadMessages();
                    if (runnable != null && caller != null) {
                        runnable.setData(messages.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "loadMessages");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                    // Returning here skips the end log line. The other catch branches fall through
                    // to it.
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
                Tools.Log(TAG, "loadMessages end");
            }
        };
        new Thread(r).start();
    }

    public void loadMessagesNoImages(final AppCompatActivity caller, final DataRunnable<ArrayList<MessageForUser>> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {
            public void run() {
                Process.setThreadPriority(9);
                try {
                    ProviderData<ArrayList<MessageForUser>> messages = loadMessagesNoImages();
                    // Before the list is posted, image files on disk that no longer belong to any
                    // message in it are deleted.
                    cleanupMessagesImages(messages.getData());
                    if (runnable != null && caller != null) {
                        runnable.setData(messages.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "loadMessagesNoImages");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Marks only the first cached message as read on the server, and only when its read flag is
     * false or null. The local flag is left as it is. Nothing happens when no list is cached or
     * the list is empty.
     */
    private synchronized void markNews() throws ServerException, UserSessionNotValidException {

        if (this.mMessages != null) {
            if (this.mMessages.getData() != null && this.mMessages.getData().size() > 0) {
                MessageForUser mfu = this.mMessages.getData().get(0);
                if (mfu != null && mfu.getMessage() != null && (mfu.getIsRead() == null || !mfu.getIsRead())) {
                    String id = mfu.getMessage().getId();
                    MessageBackend.MarkMessageAsRead(id, Tools.getUserId());
                }
            }
        }
    }

    /**
     * Posts true whenever markNews returns without an exception, including when no message needed
     * marking.
     */
    public void markNews(final AppCompatActivity caller, final DataRunnable<Boolean> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {
            public void run() {
                Process.setThreadPriority(9);
                try {
                    markNews();
                    if (runnable != null && caller != null) {
                        runnable.setData(true);
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Sends every cached message back to the backend in list order. An exception ends the loop, so
     * the messages after it are not sent. This thread keeps its default priority.
     */
    public void updateNews() {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    if (mMessages != null && mMessages.getData() != null && mMessages.getData().size() > 0) {
                        for (MessageForUser mfu : mMessages.getData()) {
                            MessageBackend.updateMessageForUser(mfu);
                        }
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    Tools.Log(e);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Sends the given message's current state with updateMessageForUser. A null message is skipped
     * and errors are only logged.
     */
    public void removeNews(final MessageForUser mfu) {

        Runnable r = new Runnable() {
            public void run() {
                Process.setThreadPriority(9);
                try {
                    if (mfu != null) {
                        MessageBackend.updateMessageForUser(mfu);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    Tools.Log(e);
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * Deletes files in the app's files/images directory whose base name, the text before the first
     * dot, is not the id of a message in the list. Names starting with MI_ are kept only when the
     * list has at least one message, because that test sits inside the loop. Names with no dot are
     * always deleted. With ids a and b: a.png is kept, c.png is deleted, MI_x.jpg is kept, and
     * readme is deleted.
     */
    public void cleanupMessagesImages(ArrayList<MessageForUser> messages) {
        File f = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        if (f.exists() && f.isDirectory()) {
            File[] filesName = f.listFiles();
            for (int i = 0; i < filesName.length; i++) {
                boolean isInList = false;
                String fileName = filesName[i].getName();
                String[] sep = fileName.split("\\."); // . - is special symb, should be escaped
                if (sep.length > 1) {
                    String fileIdName = sep[0];
                    for (MessageForUser mfu : messages) {
                        if (fileIdName.startsWith("MI_") || fileIdName.equals(mfu.getMessage().getId()))
                            isInList = true;
                    }
                }
                if (!isInList)
                    filesName[i].delete();
            }
        }
    }

    /**
     * Fetches one message's drawable and stores it on that same object, which is an entry of the
     * cached list, so the list is filled in place. A ServerException only leaves that drawable
     * unset. The thread still ends normally, so the join in loadMessages returns.
     */
    class LoadMessageImage implements Runnable {

        MessageForUser mfu = null;

        public LoadMessageImage(MessageForUser mfu) {
            this.mfu = mfu;
        }

        @Override
        public void run() {
            Process.setThreadPriority(9);
            try {
                mfu.setDrawable(MediaBackend.GetMessageDrawable(mfu.getMessage().getId()));
            } catch (ServerException e) {
                e.printStackTrace();
            }
        }
    }
}
