/*
 * Stacks quiz pick cards as offset, scaled layers and forwards each swipe choice to a delegate.
 * showCard adds card views at the back until the stack has one for the current card plus up to two
 * preview cards, then repositions them all. The last entry in proxies is the active top card. A
 * card reports its own removal through cardRemoved, which drops it from the list and calls
 * delegate.choiceMade. The first layout records the size used for scaling and turns off clipping
 * on every ancestor, so cards can move outside the view.
 */
package dranozo.sdk.ui.onboarding.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import dranozo.sdk.R;
import dranozo.sdk.ui.onboarding.scenes.QuizController;

import java.util.ArrayList;

public class QuizStackView extends FrameLayout {
   private ArrayList<QuizPickCard> proxies = new ArrayList<>();
   private boolean _initialized;

   /**
    * Size from the latest layout; lastWidth feeds the card scale in getCardFrame.
    */
   float lastWidth;
   float lastHeight;

   public interface IDelegate {
      void choiceMade(QuizController.Card card, QuizController.Side side);
   }

   public IDelegate delegate;

   public QuizStackView(Context context) {
      super(context);
      init();
   }

   public QuizStackView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public QuizStackView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      init();
   }

   private void init() {

   }

   private void positionCards(boolean animated) {
      for (int i = 0; i < proxies.size(); ++i) {
         proxies.get(i).setFrame(getCardFrame(i, proxies.size()), animated);
      }
   }

   private QuizPickCard.Frame getCardFrame(int position, int count) {
      // Cards further back get a larger offset. With count 3, position 0 gets 2/3 of the full
      // offset, position 1 gets 1/3 and position 2, the top card, gets 0.
      float fraction = (float) (count - (position + 1)) / (float) count;
      float offsetX = fraction * getResources().getDimensionPixelOffset(R.dimen.quizcard_offs_x);
      float offsetY = fraction * getResources().getDimensionPixelOffset(R.dimen.quizcard_offs_y);
      // Shrinks each card by its x offset relative to the stack width, so deeper cards look
      // smaller. Before the first layout lastWidth is 0, and scale stays 1.
      float scale = lastWidth > 0 ? 1 - offsetX / lastWidth : 1;
      System.out.println("Card :" + position + " of " + count + " offset x:" + offsetX + " y:" + offsetY + " scaled:" + scale);
      return new QuizPickCard.Frame(0, (int) offsetY, scale);
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      lastWidth = right - left;
      lastHeight = bottom - top;

      // Runs once. It places the cards without animation, now that lastWidth is known.
      if (!_initialized) {
         _initialized = true;
         positionCards(false);

         // let the cards draw outside of every enclosing view
         ViewParent parent = this;
         do {
            if (parent instanceof ViewGroup) {
               ViewGroup viewGroup = (ViewGroup) parent;
               viewGroup.setClipChildren(false);
               viewGroup.setClipToOutline(false);
               viewGroup.setClipToPadding(false);
            }
         } while ((parent = parent.getParent()) != null);
      }
   }

   public void showCard(final QuizController.Card card, ArrayList<QuizController.Card> preCards) {
      // One top card plus up to two previews: 5 upcoming cards give 3 proxies, 1 gives 2, and 0
      // gives only the top card.
      int proxiesDesired = Math.min(2, preCards.size()) + 1;
      while (proxies.size() < proxiesDesired) {
         // Each new proxy is inserted at index 0 of both the list and the child views, behind the
         // existing cards. Its frame position, proxiesDesired - size - 1, is the index it holds
         // once the loop finishes.
         QuizPickCard proxy = new QuizPickCard(getContext(), this, getCardFrame(proxiesDesired - proxies.size() - 1, proxiesDesired));
         proxies.add(0, proxy);
         addView(proxy, 0);
      }
      positionCards(true);

      QuizPickCard topCard = proxies.get(proxies.size() - 1);
      topCard.setCard(card, false);
      topCard.setActive(true);

      if (proxies.size() > 1) {
         // Only the card directly beneath the top gets content here, taken from the first upcoming
         // card.
         proxies.get(proxies.size() - 2).setCard(preCards.get(0), true);
      }
   }

   public void empty() {
      removeAllViews();
      proxies.clear();
   }

   /**
    * Called by a card once it has left the stack; delegate must be set before any choice is made.
    */
   public void cardRemoved(QuizPickCard quizPickCard, QuizController.Side side) {
      proxies.remove(quizPickCard);
      delegate.choiceMade(quizPickCard.card, side);
   }

   /**
    * Requires at least one card in the stack.
    */
   public void startAnimation() {
      proxies.get(proxies.size() - 1).shakeAnimationCard();
   }

   public void action(QuizController.Side side) {
      if (proxies.size() > 0) {
         proxies.get(proxies.size() - 1).action(side);
      }
   }
}
