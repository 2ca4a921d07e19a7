-- Version 3: the business model a wallet item was bought under.
ALTER TABLE Wallet ADD COLUMN purchaseBusinessModel TEXT;
