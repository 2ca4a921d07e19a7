-- Version 5: licences left for delivery, rows written without it get 0.
ALTER TABLE Wallet ADD COLUMN remainingLicenses INTEGER DEFAULT 0;
