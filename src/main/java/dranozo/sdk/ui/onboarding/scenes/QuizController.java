/*
 * Runs a swipe-style quiz whose cards come from a JSON config, parsed once into a static QuizSetup
 * and shown one at a time through a QuizStackView. onEnter resets per-run state, binds views and
 * calls showAnimation, which orders the cards and shows the first one. The stack view reports each
 * answer through choiceMade, which applies signed score actions to per-game totals and matching
 * cards, re-ranks the remaining cards and calls nextCard. After the fourth answer a Continue
 * button appears; tapping it, or running out of cards, calls done, which merges card and game
 * scores into at most five recommended games for the Callback. Layout changes resize the root and
 * the card container, and quiz events are tracked along the way.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCConfig.GamesConfig.GameConfig;
import dranozo.sdk.GCFileSystem;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.onboarding.views.QuizStackView;
import dranozo.sdk.utilities.Log;
import dranozo.sdk.utilities.ObjectAnimatorSet;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kotlin.text.MatchGroup;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizController extends AbstractSceneController implements View.OnLayoutChangeListener, QuizStackView.IDelegate {
    private static Log log = new Log("Onboarding.Quiz");

    /**
     * Parsed on the first construction and reused by all later instances; card scores in it change
     * during a run and are restored from configScore by showAnimation.
     */
    private static QuizSetup quizSetup = null;

    public enum Side {
        left,
        right
    }

    /**
     * Every key read here is required, so a missing one throws JSONException; score starts at the
     * config value and is changed by choiceMade as answers come in, while configScore keeps the
     * original.
     */
    public static class Card {
        public String id;
        public String[] tags;
        public String[] labels;
        public int score;
        final int configScore;

        public String title;
        public String background;
        public String icon;
        public String video;

        public String left_title;
        public String left_emojii;
        public int left_color;
        public String[] left_actions;

        public String right_title;
        public String right_emojii;
        public int right_color;
        public String[] right_actions;

        public Card(JSONObject obj) throws JSONException {
            id = obj.getString("id");
            tags = getStringArray(obj, "tags");
            labels = getStringArray(obj, "labels");
            score = obj.getInt("score");
            configScore = score;

            title = obj.getString("title");
            background = obj.getString("background");
            icon = obj.getString("icon");
            video = obj.getString("video");

            left_title = obj.getString("left_title");
            left_emojii = obj.getString("left_emojii");
            left_color = getColor(obj, "left_color");
            left_actions = getStringArray(obj, "left_actions");

            right_title = obj.getString("right_title");
            right_emojii = obj.getString("right_emojii");
            right_color = getColor(obj, "right_color");
            right_actions = getStringArray(obj, "right_actions");
        }
    }

    public static class QuizSetup {
        String name;
        String[] fallbackGames;
        Card[] cards;

        /**
         * Reads the stream as text using the platform default charset, and closes it. Any
         * exception is only logged, including a missing key or a bad color in a single card. The
         * quiz then has no cards, and fields not yet assigned stay null.
         */
        public QuizSetup(InputStream stream) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                StringBuilder out = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                    out.append("\n");
                }
                JSONObject obj = new JSONObject(out.toString());

                name = obj.getString("name");
                fallbackGames = getStringArray(obj, "fallback_games");

                JSONArray cardArray = obj.getJSONArray("cards");
                cards = new Card[cardArray.length()];
                for (int i=0; i<cards.length; i++) {
                    cards[i] = new Card(cardArray.getJSONObject(i));
                }

            } catch (Exception e) {
                log.error("Failed to load quiz", e);
                cards = new Card[0];
            }
        }
    }

    /**
     * Pairs a game's config with a score, used both for totals built during the quiz and for the
     * ranked list handed to the callback.
     */
    public static class GameScore {
        public GameConfig cfg;
        public GameScore(GameConfig cfg, int score) {
            this.cfg = cfg;
            this.score = score;
        }
        int score;
    }

    /**
     * Cached so the layout pass caused by applying these sizes returns early instead of resizing
     * again.
     */
    private int rootWidth;
    private int cardWidth;
    private View quizRoot;
    private View cardStackContainer;

    /**
     * Overshoot is used for elements appearing, and the decelerate interpolator below for elements
     * leaving.
     */
    Interpolator easeIn = new OvershootInterpolator();

    Interpolator easeOut = new DecelerateInterpolator();

    private View startPopup;
    private View startPopupDimLayer;
    private QuizStackView cardStack;
    private Button buttonLeft;
    private ImageView buttonLeftImage;
    private Button buttonRight;
    private ImageView buttonRightImage;
    private Button buttonContinue;
    private TextView titleLabel1;
    private TextView titleLabel2;

    /**
     * canContinue becomes true once choicesMade exceeds 3 and gates continueTapped; onEnter resets
     * both.
     */
    private boolean canContinue;
    private int choicesMade;

    /**
     * Matches actions such as "+3 puzzle": group 1 is the sign, group 2 the amount, then at least
     * one non-word character, and group 3 the rest of the text, used as a game id or tag.
     */
    private Regex actionRegex = new Regex("(\\+|\\-)([0-9]+)\\W+(.+)");

    /**
     * Totals per game id, kept only for ids found in GCConfig.C.games.
     */
    private HashMap<String, GameScore> gameScores;
    /**
     * Cards still to show, front first; nextCard moves each shown card into usedCards.
     */
    private ArrayList<Card> unusedCards;
    private ArrayList<Card> usedCards;

    private Callback callback;

    public interface Callback {
        void onResult(ArrayList<GameScore> forYou);
    }

    /**
     * Only the first construction opens the config; later ones reuse quizSetup even if loading
     * failed and left it with no cards.
     */
    public QuizController(AbstractSceneActivity activity, ViewGroup viewGroup) {
        super(activity, viewGroup, R.layout.gc_onboarding_quiz, R.id.quiz);

        if (quizSetup == null) {
            quizSetup = new QuizSetup(GCFileSystem.open(activity, "Quiz/Quiz.config"));
        }
    }

    /**
     * Sizes the quiz root to the shorter screen side and the card container to the smaller of the
     * screen width and its own height, e.g. a 1080x1920 screen with a 900 px tall container gives
     * 1080 and 900. The casts require quizRoot inside a FrameLayout and the container inside a
     * LinearLayout.
     */
    private void OnLayoutChanged() {

        // Views are bound in onEnter; layout calls before that do nothing.
        if(quizRoot == null || cardStackContainer == null) {
            return;
        }

        int dw = Math.min(this.root.getResources().getDisplayMetrics().widthPixels, this.root.getResources().getDisplayMetrics().heightPixels);
        int cw = Math.min(this.root.getResources().getDisplayMetrics().widthPixels, cardStackContainer.getHeight());

        if(!(dw != rootWidth || cw != cardWidth)) {
            return;
        }

        rootWidth = dw;
        cardWidth = cw;

        // Sizes are cached before this check, so a zero size or widths that already match are not
        // retried until a size changes.
        if(rootWidth <= 0 || cardWidth <= 0 || (dw == this.quizRoot.getWidth() && cw == this.cardStackContainer.getWidth())) {
            return;
        }

        FrameLayout.LayoutParams rootLayout = (FrameLayout.LayoutParams) this.quizRoot.getLayoutParams();
        LinearLayout.LayoutParams cardLayout = (LinearLayout.LayoutParams) this.cardStackContainer.getLayoutParams();

        rootLayout.width = dw;
        cardLayout.width = cw;

        this.quizRoot.setLayoutParams(rootLayout);
        this.cardStackContainer.setLayoutParams(cardLayout);
    }

    /**
     * Compares with equals on each element, so a null element throws.
     */
    private <T> boolean contains(T[] arr, T targetValue) {
        for(int i=0; i<arr.length; i++) {
            if(arr[i].equals(targetValue))
                return true;
        }
        return false;
    }


    /**
     * Drawing cards at random into a new list gives a random order; Collections.sort is stable, so
     * equal scores keep it, e.g. scores 5, 3, 5 put both 5s first in either order, then 3.
     */
    private ArrayList<Card> shuffleAndSort(Card[] list) {

        ArrayList<Card> output = new ArrayList<>();
        ArrayList<Card> listArr = new ArrayList<>(Arrays.asList(list));
        while(listArr.size() > 0) {
            output.add(listArr.remove((int) (listArr.size() * Math.random())));
        }

        Collections.sort(output, (m1, m2) -> {
            return m2.score - m1.score;
        });

        return output;
    }

    private static String[] getStringArray(JSONObject obj, String name) throws JSONException {
        JSONArray arr = obj.getJSONArray(name);
        String[] out = new String[arr.length()];
        for(int i=0; i<out.length; i++) {
            out[i] = arr.getString(i);
        }
        return out;
    }

    /**
     * Parses hex digits, e.g. "ff8800" gives 16746496; the value must fit a signed int, so an
     * eight-digit value starting with 8 to f throws NumberFormatException.
     */
    private static int getColor(JSONObject obj, String name) throws JSONException {
        String value = obj.getString(name);
        return Integer.parseInt(value,16);
    }

    /**
     * done calls the callback without a null check, so the scene needs to be started through this
     * overload.
     */
    public void go( Callback callback ) {
        this.callback = callback;
        go();
    }

    @Override
    protected void onEnter() {

        // Resetting per-run state here lets the same controller be entered again; card scores are
        // reset separately in showAnimation.
        canContinue = false;
        choicesMade = 0;

        unusedCards = new ArrayList<>();
        usedCards = new ArrayList<>();
        gameScores = new HashMap<>();

        titleLabel1 = root.findViewById(R.id.titleLabel1);
        titleLabel2 = root.findViewById(R.id.titleLabel2);

        startPopup = root.findViewById(R.id.startPopup);
        startPopupDimLayer = root.findViewById(R.id.startPopupDimLayer);

        cardStack = root.findViewById(R.id.cardStack);
        buttonContinue = root.findViewById(R.id.buttonContinue);
        buttonRight = root.findViewById(R.id.buttonRight);
        buttonRightImage = root.findViewById(R.id.buttonRightImage);
        buttonLeft = root.findViewById(R.id.buttonLeft);
        buttonLeftImage = root.findViewById(R.id.buttonLeftImage);

        // Buttons and titles start hidden and are faded or scaled in by nextCard and choiceMade.
        buttonLeft.setAlpha(0);
        buttonLeftImage.setImageResource(R.drawable.quiz_no);
        buttonLeftImage.setAlpha(0);
        buttonRight.setAlpha(0);
        buttonRightImage.setImageResource(R.drawable.quiz_yes);
        buttonRightImage.setAlpha(0);
        buttonContinue.setAlpha(0);
        buttonContinue.setScaleX(0);
        buttonContinue.setScaleY(0);

        titleLabel1.setAlpha(0);
        titleLabel1.setScaleX(0);
        titleLabel1.setScaleY(0);
        titleLabel2.setAlpha(0);
        titleLabel2.setScaleX(0);
        titleLabel2.setScaleY(0);

        startPopup.setAlpha(0);
        cardStack.delegate = this;

        root.findViewById(R.id.startButton).setOnClickListener(v -> startButtonTapped());
        buttonLeft.setOnClickListener(v -> leftAction());
        buttonRight.setOnClickListener(v -> rightAction());
        buttonContinue.setOnClickListener(v -> continueTapped());

        quizRoot = root.findViewById(R.id.quizRoot);
        cardStackContainer = root.findViewById(R.id.cardStackContainer);

        this.root.addOnLayoutChangeListener(this);

        showAnimation();
    }

    @Override
    protected void onExit() {
        this.root.removeOnLayoutChangeListener(this);

        GCFileSystem.clearDrawables();
    }

    @Override
    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        OnLayoutChanged();
    }

    /**
     * The answered card was already moved to usedCards when nextCard showed it, so unusedCards now
     * starts with the next card.
     */
    @Override
    public void choiceMade(Card card, Side choice) {

        choicesMade++;

        String[] actions;
        if(choice == Side.left) {
            actions = card.left_actions;
        } else {
            actions = card.right_actions;
        }

        for (String action : actions) {
            // find searches anywhere in the string; actions that do not match have no effect.
            MatchResult m = actionRegex.find(action, 0);
            if (m != null) {
                ArrayList<String> groups = new ArrayList<>();
                for (MatchGroup mg : m.getGroups()) {
                    groups.add(mg.getValue());
                }
                // Index 0 holds the whole match, so 1 to 3 are sign, digits and id; "-2 arcade"
                // gives delta -2 for "arcade".
                String game_id = groups.get(3);
                int mul = groups.get(1).equals("-") ? -1 : 1;
                int delta = Integer.parseInt(groups.get(2)) * mul;

                // Game totals count only ids known to the config, but the card loops below adjust
                // scores even when the id is not a game.
                GameConfig cfg = GCConfig.C.games.get(game_id);
                if (cfg != null) {
                    GameScore score = gameScores.get(game_id);
                    if (score == null) {
                        score = new GameScore(cfg, 0);
                        gameScores.put(game_id, score);
                    }
                    score.score += delta;
                }

                Card curr;
                // Used cards are updated too, so their final scores count in done.
                for (int i = 0; i < unusedCards.size(); i++) {
                    curr = unusedCards.get(i);
                    if (curr.id.equals(game_id) || contains(curr.tags, game_id)) {
                        curr.score += delta;
                    }
                }
                for (int i = 0; i < usedCards.size(); i++) {
                    curr = usedCards.get(i);
                    if (curr.id.equals(game_id) || contains(curr.tags, game_id)) {
                        curr.score += delta;
                    }
                }
            }
        }

        // The front card is the one nextCard takes next, so only the cards behind it are re-ranked
        // by their new scores.
        if (unusedCards.size() > 1) {
            // sort, keeping the first card in place
            Card first = unusedCards.remove(0);
            Collections.sort(unusedCards, (m1, m2) -> m2.score - m1.score);
            unusedCards.add(0, first);

            // idx can be 0: with [A, B, C], removing A and inserting it at 1 gives [B, A, C], so
            // the front card changes as well.
            if (choicesMade % 3 == 0) {
                // allow sometimes a surprising card
                int idx = (int)(Math.random() * unusedCards.size());
                Card c = unusedCards.remove(idx);
                unusedCards.add(1, c);
            }
        }

        // The event is sent 400 ms later, and quizSetup.name and card are read at that moment.
        root.postDelayed(() -> DranoZo.events().track("Quiz Response", new Object[]{
            "Quiz Name", quizSetup.name,
            "Quiz Question", card.id,
            "Quiz Response", (choice == Side.left) ? "Dislike" : "Like",
        }), 400);

        nextCard();

        // choicesMade only grows until onEnter resets it, so this flips at most once per run, on
        // the fourth answer, and the Continue button animates in only then.
        boolean prevCanContinue = canContinue;
        canContinue = choicesMade > 3;

        if (prevCanContinue != canContinue) {
            new ObjectAnimatorSet("ContinueFadeIn", new ObjectAnimator[]{
                    ObjectAnimator.ofFloat(buttonContinue, "scaleY", 1),
                    ObjectAnimator.ofFloat(buttonContinue, "scaleX", 1),
                    ObjectAnimator.ofFloat(buttonContinue, "alpha", 1),
            }).setInterpolator(easeIn).setDuration(600).start();
        }

    }

    /**
     * Wired to the start button in onEnter; fades out the popup that showAnimation faded in.
     */
    public void startButtonTapped() {
        cardStack.startAnimation();

        ObjectAnimator.ofFloat(startPopupDimLayer, "alpha", 0).setDuration(800).start();
        ObjectAnimator.ofFloat(startPopup, "alpha", 0).setDuration(800).start();
    }

    private void continueTapped() {
        if (!canContinue) {
            return;
        }

        done();
    }

    public void showAnimation() {

        // Cards are ordered by descending initial score, with ties shuffled. The setup is shared, so
        // each run starts from the scores in the config.
        for (Card card : quizSetup.cards) card.score = card.configScore;
        unusedCards = shuffleAndSort(quizSetup.cards);

        DranoZo.events().track("Quiz Started", new Object[]{
            "Quiz Name", quizSetup.name,
        });

        // Runs from the view's message queue after 10 ms, once onEnter has returned; with no
        // cards, as after a failed load, nextCard goes straight to done.
        root.postDelayed(() -> {

            nextCard();

            startPopupDimLayer.setAlpha(0);
            startPopup.setAlpha(0);

            ObjectAnimator.ofFloat(startPopupDimLayer, "alpha", 1).setDuration(800).start();
            ObjectAnimator.ofFloat(startPopup, "alpha", 1).setDuration(800).start();


        }, 10);
    }

    /**
     * titleLabel1 holds the visible title and is animated up and out, while titleLabel2 takes the
     * new card title and drops in from -300.
     */
    private void nextCard() {

        if(this.unusedCards.size() > 0) {

            Card card = unusedCards.remove(0);
            usedCards.add(card);

            cardStack.showCard(card, unusedCards);
            root.postDelayed(() -> DranoZo.events().track("Quiz Question Viewed", new Object[]{
                "Quiz Name", quizSetup.name,
                "Quiz Question", card.id,
            }), 500);

            buttonRight.setText(card.right_title);
            buttonLeft.setText(card.left_title);

            // The outgoing label is set fully visible first so it fades from a known state even if
            // its last animation had not finished.
            titleLabel1.setAlpha(1);
            titleLabel1.setScaleX(1);
            titleLabel1.setScaleY(1);
            titleLabel1.setTranslationY(0);

            titleLabel2.setAlpha(0);
            titleLabel2.setScaleX(0);
            titleLabel2.setScaleY(0);
            titleLabel2.setTranslationY(-300);
            titleLabel2.setText(card.title);

            new ObjectAnimatorSet("NextCardButtons", new ObjectAnimator[]{
                    ObjectAnimator.ofFloat(buttonLeft, "alpha", 1),
                    ObjectAnimator.ofFloat(buttonRight, "alpha", 1),
                    ObjectAnimator.ofFloat(buttonLeftImage, "alpha", 1),
                    ObjectAnimator.ofFloat(buttonRightImage, "alpha", 1),
            }).setDuration(400).start();

            new ObjectAnimatorSet("NextCardTitle1", new ObjectAnimator[]{
                    ObjectAnimator.ofFloat(titleLabel1, "alpha", 0),
                    ObjectAnimator.ofFloat(titleLabel1, "scaleX", 0.2f),
                    ObjectAnimator.ofFloat(titleLabel1, "scaleY", 0.2f),
                    ObjectAnimator.ofFloat(titleLabel1, "translationY", -300),
            }).setInterpolator(easeOut).setDuration(600).start();

            new ObjectAnimatorSet("NextCardTitle2", new ObjectAnimator[]{
                    ObjectAnimator.ofFloat(titleLabel2, "alpha", 1),
                    ObjectAnimator.ofFloat(titleLabel2, "scaleX", 1),
                    ObjectAnimator.ofFloat(titleLabel2, "scaleY", 1),
                    ObjectAnimator.ofFloat(titleLabel2, "translationY", 0),
            }).setInterpolator(easeIn).setDuration(600).start();

            // After the swap titleLabel1 again names the label now showing, which the next call
            // animates out.
            TextView swap = titleLabel2;
            titleLabel2 = titleLabel1;
            titleLabel1 = swap;

        } else {
            // Running out of cards ends the quiz even before the fourth answer.
            done();
        }
    }

    public void rightAction() {
        cardStack.action(Side.right);
    }
    public void leftAction() {
        cardStack.action(Side.left);
    }

    /**
     * Continue is disabled so it cannot start a second fade; the result is built only after the
     * fade-out ends.
     */
    private void done() {

        buttonContinue.setEnabled(false);
        new ObjectAnimatorSet("QuizFadeOut", new ObjectAnimator[]{
                ObjectAnimator.ofFloat(cardStack, "alpha", 0),
                ObjectAnimator.ofFloat(buttonLeft, "alpha", 0),
                ObjectAnimator.ofFloat(buttonLeftImage, "alpha", 0),
                ObjectAnimator.ofFloat(buttonRight, "alpha", 0),
                ObjectAnimator.ofFloat(buttonRightImage, "alpha", 0),
                ObjectAnimator.ofFloat(buttonContinue, "alpha", 0),
                ObjectAnimator.ofFloat(titleLabel1, "alpha", 0),
                ObjectAnimator.ofFloat(titleLabel2, "alpha", 0),
        }).clearAnimations().setDuration(600).setInterpolator(easeOut).startThen( () -> {
            cardStack.empty();

            // Build scores
            HashMap<String, Integer> prefScores = new HashMap<>();
            // Keys are card ids with "card-" removed, and only positive scores are kept.
            addScores(usedCards, prefScores);
            addScores(unusedCards, prefScores);

            // Merge top scoring things
            for (GameScore game : gameScores.values()) {
                if (game.score > 0) {
                    Integer prevScore = prefScores.get(game.cfg.id);
                    prefScores.put(game.cfg.id, Math.max(prevScore == null ? 0 : prevScore, 1));
                }
            }

            // And add backup games
            if (prefScores.size() == 0) {
                for (String value : quizSetup.fallbackGames) {
                    prefScores.put(value, 10);
                }
            }

            // Recommend games that should play next
            ArrayList< GameScore > scores = new ArrayList<>(prefScores.size());
            // Ids with no GameConfig, such as cards whose id is not a game, are dropped here.
            for (Map.Entry<String, Integer> entry: prefScores.entrySet()) {
                GameConfig cfg = GCConfig.C.games.get(entry.getKey());
                if (cfg != null) {
                    scores.add( new GameScore(cfg, entry.getValue()) );
                }
            }

            // Ties keep the HashMap's iteration order, since the sort is stable.
            Collections.sort(scores, ( m1, m2 ) -> {
                return m2.score - m1.score;
            });

            while(scores.size() > 5) {
                scores.remove(5);
            }

            callback.onResult(scores);
        } );
    }

    /**
     * String.replace removes every "card-" in the id, not only a prefix; when two cards map to the
     * same key, the later one wins.
     */
    private void addScores(ArrayList<Card> cards, HashMap< String, Integer > prefScores) {
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            if (card.score > 0) {
                prefScores.put(card.id.replace("card-", ""), card.score);
            }
        }
    }
}
