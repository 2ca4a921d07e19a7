-- Version 7: online (HTML5) delivery, NULL until the wallet sync fills it.
ALTER TABLE Wallet ADD COLUMN isOnlineDelivery INTEGER;
