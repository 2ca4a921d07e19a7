-- Version 9: download bookkeeping: install kind, local APK file, cached delivery URL, download start.
ALTER TABLE Wallet ADD COLUMN installKind TEXT;
ALTER TABLE Wallet ADD COLUMN localFileUri TEXT;
ALTER TABLE Wallet ADD COLUMN remoteFileUri TEXT;
ALTER TABLE Wallet ADD COLUMN downloadStartDate INTEGER NOT NULL DEFAULT 0;
