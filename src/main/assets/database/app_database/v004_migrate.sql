-- Version 4: the category of that business model (a PricingModel name).
ALTER TABLE Wallet ADD COLUMN purchaseBusinessModelCategory TEXT;
