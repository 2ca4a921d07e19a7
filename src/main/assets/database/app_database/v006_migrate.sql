-- Version 6: whether the item is available for this device (1 or 0).
ALTER TABLE Wallet ADD COLUMN isAvailableForDevice INTEGER NOT NULL DEFAULT 1;
