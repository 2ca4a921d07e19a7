-- Version 2: the publisher of a wallet item.
ALTER TABLE Wallet ADD COLUMN publisher TEXT;
