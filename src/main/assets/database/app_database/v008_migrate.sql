-- Version 8: the wallet item type (a WalletItemType name), NULL until the wallet sync fills it.
ALTER TABLE Wallet ADD COLUMN walletItemType TEXT;
