/*
 * Parcelable record of a purchase, either of one game or of a payment package, with its payment
 * options and status flags. Both constructors are private, so instances come only from the static
 * factories, which all funnel into create, or from CREATOR through readFromParcel. Type and the
 * flags passed to create have no setters and stay fixed after creation. Payment options, validity,
 * max count, code, reference, message and active state are set afterwards through setters.
 */
package com.quaravex.android.app.games.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.payment.PaymentOption;

public class Purchase extends BaseParcelable
{
    /**
     * Always set by create; writeToParcel calls name() on it, and readFromParcel restores it with
     * valueOf.
     */
    private PurchaseType type;

    public PurchaseType getType()
    {
        return type;
    }

    private Game game;

    public Game getGame()
    {
        return game;
    }

    public void setGame(Game pGame)
    {
        game = pGame;
    }

    /**
     * Set only in create and readFromParcel and has no setter, so setGame changes game alone and
     * the two can then differ.
     */
    private Game secondaryGame;

    public Game getSecondaryGame()
    {
        return secondaryGame;
    }

    /**
     * Only create calls this; every field keeps its Java default until create fills it in.
     */
    private Purchase()
    {
    }

    private Purchase(Parcel pParcel)
    {
        readFromParcel(pParcel);
    }

    /**
     * Starts as an empty array, and setPaymentOptions rejects null, so the array written by
     * writeTypedArray is non-null and is read back as a non-null array.
     */
    private PaymentOption[] paymentOptions = new PaymentOption[0];

    public PaymentOption[] getPaymentOptions()
    {
        return paymentOptions;
    }

    public void setPaymentOptions(PaymentOption[] pPaymentOptions)
    {
        // Throws before assigning, so a rejected call leaves the previous array in place.
        if (pPaymentOptions == null)
        {
            throw new NullPointerException("mPaymentOptions");
        }

        paymentOptions = pPaymentOptions;
    }

    private String description;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String pDescription)
    {
        description = pDescription;
    }

    /**
     * The single chosen option; createPackagePurchase also copies it into paymentOptions.
     */
    private PaymentOption paymentOption;

    public PaymentOption getPaymentOption()
    {
        return paymentOption;
    }

    public void setPaymentOption(PaymentOption pPaymentOption)
    {
        paymentOption = pPaymentOption;
    }

    private boolean trial;

    public boolean isTrial()
    {
        return trial;
    }

    private boolean free;

    public boolean isFree()
    {
        return free;
    }

    private boolean recurring;

    public boolean isRecurring()
    {
        return recurring;
    }

    private boolean renewable;

    public boolean isRenewable()
    {
        return renewable;
    }

    private boolean owned;

    public boolean isOwned()
    {
        return owned;
    }

    private boolean expired;

    public boolean isExpired()
    {
        return expired;
    }

    private int quantity;

    public int getQuantity()
    {
        return quantity;
    }

    private boolean cancelable;

    public boolean isCancelable()
    {
        return cancelable;
    }

    private int validityDays;

    public int getValidityDays()
    {
        return validityDays;
    }

    public void setValidityDays(int pValidityDays)
    {
        validityDays = pValidityDays;
    }

    private int maxCount;

    public int getMaxCount()
    {
        return maxCount;
    }

    public void setMaxCount(int pMaxCount)
    {
        maxCount = pMaxCount;
    }

    private String code;

    public void setCode(String pCode)
    {
        code = pCode;
    }

    private String reference;

    public String getReference()
    {
        return reference;
    }

    public void setReference(String pReference)
    {
        reference = pReference;
    }

    private boolean active;

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean pActive)
    {
        active = pActive;
    }

    private String message;

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String pMessage)
    {
        message = pMessage;
    }

    /**
     * Set only through createConsumed or the parcel; every other factory leaves it false.
     */
    private boolean consumed;

    public boolean isConsumed()
    {
        return consumed;
    }

    /**
     * Game purchase with no payment option: paymentOption stays null, paymentOptions stays empty,
     * and game and secondaryGame both refer to pGame.
     */
    public static Purchase createGamePurchase(Game pGame, boolean pTrial, boolean pFree, boolean pRecurring,
        boolean pRenewable, boolean pOwned, boolean pExpired, int pQuantity, boolean pCancelable)
    {
        Purchase purchase = create(
            PurchaseType.GAME_PURCHASE, pGame, null, pTrial, pFree, pRecurring, pRenewable, pOwned,
                pExpired, pQuantity, pCancelable);
        return purchase;
    }

    /**
     * Package purchase with no game, so game and secondaryGame are null and trial, free and
     * recurring are false. The given option becomes both the chosen option and the only element of
     * paymentOptions.
     */
    public static Purchase createPackagePurchase(PaymentOption pPaymentOption, boolean pRenewable,
        boolean pOwned, boolean pExpired, int pQuantity, boolean pCancelable)
    {
        Purchase purchase = create(
            PurchaseType.BUY_PACKAGE, null, pPaymentOption, false, false, false, pRenewable, pOwned, pExpired, pQuantity,
                pCancelable);
        // Assigned directly rather than through setPaymentOptions; with a null pPaymentOption the
        // array holds one null element.
        purchase.paymentOptions = new PaymentOption[] { pPaymentOption };
        return purchase;
    }

    /**
     * Same package settings as createPackagePurchase plus the consumed flag. paymentOptions,
     * however, is left as the empty array rather than wrapping pPaymentOption.
     */
    public static Purchase createPackagePurchaseWithFlag(PaymentOption pPaymentOption, boolean pRenewable,
        boolean pOwned, boolean pExpired, int pQuantity, boolean pCancelable, boolean pConsumed)
    {
        return createConsumed(
            PurchaseType.BUY_PACKAGE, null, pPaymentOption, false, false, false, pRenewable, pOwned,
                pExpired, pQuantity, pCancelable, pConsumed);
    }

    /**
     * Builds through create, then sets consumed, the one flag create does not take.
     */
    private static Purchase createConsumed(PurchaseType pType, Game pGame, PaymentOption pPaymentOption,
        boolean pTrial, boolean pFree, boolean pRecurring, boolean pRenewable, boolean pOwned, boolean pExpired,
        int pQuantity, boolean pCancelable, boolean pConsumed)
    {
        Purchase purchase = create(
            pType, pGame, pPaymentOption, pTrial, pFree, pRecurring, pRenewable, pOwned, pExpired, pQuantity,
                pCancelable);
        purchase.consumed = pConsumed;

        return purchase;
    }

    /**
     * Every factory builds through here. Quantity is stored as given with no range check.
     * validityDays, maxCount, code, reference, active and message keep their defaults (0, null,
     * false) until the caller sets them.
     */
    private static Purchase create(PurchaseType pType, Game pGame, PaymentOption pPaymentOption, boolean pTrial,
        boolean pFree, boolean pRecurring, boolean pRenewable, boolean pOwned, boolean pExpired, int pQuantity,
        boolean pCancelable)
    {
        Purchase purchase = new Purchase();
        purchase.type = pType;
        // The secondary game starts out as the same game as the primary one
        purchase.game = pGame;
        purchase.secondaryGame = pGame;
        if (pPaymentOption != null)
        {
            purchase.paymentOption = pPaymentOption;
        }
        purchase.trial = pTrial;
        purchase.free = pFree;
        purchase.recurring = pRecurring;
        purchase.renewable = pRenewable;
        purchase.owned = pOwned;
        purchase.expired = pExpired;
        purchase.quantity = pQuantity;
        purchase.cancelable = pCancelable;

        return purchase;
    }

    /**
     * Mirrors writeToParcel field for field, and the two sequences must stay identical or each
     * later read lands on the wrong value. Booleans are stored as ints, and only 1 reads as true.
     * Each game is rebuilt through Game.CREATOR, so game and secondaryGame come back as separate
     * objects even if they were one instance before writing.
     */
    public void readFromParcel(Parcel pParcel)
    {
        type = PurchaseType.valueOf(pParcel.readString());
        game = pParcel.readParcelable(Game.class.getClassLoader());
        secondaryGame = pParcel.readParcelable(Game.class.getClassLoader());
        // Uses PaymentOption.CREATOR directly, matching the typed-array format that
        // writeTypedArray produces without class names.
        paymentOptions = pParcel.createTypedArray(PaymentOption.CREATOR);
        paymentOption = pParcel.readParcelable(PaymentOption.class.getClassLoader());
        trial = pParcel.readInt() == 1;
        free = pParcel.readInt() == 1;
        recurring = pParcel.readInt() == 1;
        renewable = pParcel.readInt() == 1;
        owned = pParcel.readInt() == 1;
        expired = pParcel.readInt() == 1;
        quantity = pParcel.readInt();
        cancelable = pParcel.readInt() == 1;
        validityDays = pParcel.readInt();
        maxCount = pParcel.readInt();
        code = pParcel.readString();
        reference = pParcel.readString();
        active = pParcel.readInt() == 1;
        message = pParcel.readString();
        consumed = pParcel.readInt() == 1;
    }

    public void writeToParcel(Parcel pParcel, int flags)
    {
        // type is never null for factory-built instances, since create always receives a constant;
        // name() would throw otherwise.
        pParcel.writeString(type.name());
        pParcel.writeParcelable(game, flags);
        pParcel.writeParcelable(secondaryGame, flags);
        pParcel.writeTypedArray(paymentOptions, flags);
        pParcel.writeParcelable(paymentOption, flags);
        pParcel.writeInt(trial ? 1 : 0);
        pParcel.writeInt(free ? 1 : 0);
        pParcel.writeInt(recurring ? 1 : 0);
        pParcel.writeInt(renewable ? 1 : 0);
        pParcel.writeInt(owned ? 1 : 0);
        pParcel.writeInt(expired ? 1 : 0);
        pParcel.writeInt(quantity);
        pParcel.writeInt(cancelable ? 1 : 0);
        pParcel.writeInt(validityDays);
        pParcel.writeInt(maxCount);
        pParcel.writeString(code);
        pParcel.writeString(reference);
        pParcel.writeInt(active ? 1 : 0);
        pParcel.writeString(message);
        pParcel.writeInt(consumed ? 1 : 0);
    }

    /**
     * Required by Parcelable; newArray clamps a negative size to an empty array instead of
     * throwing NegativeArraySizeException.
     */
    public static final Parcelable.Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>()
    {
        public Purchase createFromParcel(Parcel pParcel)
        {
            return new Purchase(pParcel);
        }

        public Purchase[] newArray(int pSize)
        {
            return new Purchase[Math.max(pSize, 0)];
        }
    };
}
