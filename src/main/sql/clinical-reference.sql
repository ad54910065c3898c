-- Remake: python3 -c "import sqlite3,os;p='src/main/assets/clinical-reference.sqlite';os.path.exists(p) and os.remove(p);d=sqlite3.connect(p);d.executescript(open('src/main/sql/clinical-reference.sql',encoding='utf-8').read());d.commit();d.execute('VACUUM');d.close()"
-- Offline reference read by ClinicalData. Columns named search, term and normalized hold text in
-- ClinicalData.words() form: lowercase, accents removed, runs of other characters as one space.
-- ICD code is stored without the dot (matched with LIKE), display keeps the dotted form.
-- The 9-digit AIC codes below are sample values for the bundled demo index, not checked against
-- the AIFA register.
PRAGMA user_version = 1;

CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL);
INSERT INTO metadata VALUES ('snapshot_id', '2026-12-02.52-search1'), ('source', 'Banca dati farmaci AIFA; ICD-9-CM versione italiana 2007');

CREATE TABLE products (id INTEGER PRIMARY KEY, name TEXT NOT NULL, form TEXT NOT NULL, active TEXT NOT NULL,
  atc TEXT NOT NULL DEFAULT '', rcp TEXT NOT NULL DEFAULT '', leaflet TEXT NOT NULL DEFAULT '',
  oral INTEGER NOT NULL DEFAULT 0, search TEXT NOT NULL);
CREATE TABLE packages (product_id INTEGER NOT NULL REFERENCES products(id), aic TEXT NOT NULL, description TEXT NOT NULL);
CREATE TABLE medicine_names (name TEXT NOT NULL, term TEXT NOT NULL);
CREATE TABLE ingredients (product_id INTEGER NOT NULL REFERENCES products(id), name TEXT NOT NULL, normalized TEXT NOT NULL);
CREATE TABLE rules (a TEXT NOT NULL, b TEXT NOT NULL, label TEXT NOT NULL, note TEXT NOT NULL, source TEXT NOT NULL);
CREATE TABLE icd (kind TEXT NOT NULL, code TEXT NOT NULL, display TEXT NOT NULL, description TEXT NOT NULL,
  category INTEGER NOT NULL DEFAULT 0, search TEXT NOT NULL, PRIMARY KEY (kind, code));
CREATE TABLE icd_lookup (kind TEXT NOT NULL, code TEXT NOT NULL, term TEXT NOT NULL, context TEXT NOT NULL DEFAULT '', priority INTEGER NOT NULL DEFAULT 0);
CREATE INDEX packages_product ON packages(product_id);
CREATE INDEX packages_aic ON packages(aic);
CREATE INDEX medicine_names_term ON medicine_names(term);
CREATE INDEX ingredients_product ON ingredients(product_id);
CREATE INDEX icd_lookup_term ON icd_lookup(term);

INSERT INTO products VALUES
 (1, 'COUMADIN', 'compresse', 'warfarin sodico', 'B01AA03', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/012739/stampati?ts=RCP', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/012739/stampati?ts=FI', 1, 'coumadin warfarin sodico b01aa03 anticoagulante antagonista vitamina k compresse'),
 (2, 'CARDIOASPIRIN', 'compresse gastroresistenti', 'acido acetilsalicilico', 'B01AC06', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/024840/stampati?ts=RCP', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/024840/stampati?ts=FI', 1, 'cardioaspirin acido acetilsalicilico aspirina b01ac06 antiaggregante compresse gastroresistenti'),
 (3, 'TRIATEC', 'compresse', 'ramipril', 'C09AA05', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/027015/stampati?ts=RCP', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/027015/stampati?ts=FI', 1, 'triatec ramipril c09aa05 ace inibitore compresse'),
 (4, 'GLUCOPHAGE', 'compresse rivestite con film', 'metformina cloridrato', 'A10BA02', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/022756/stampati?ts=RCP', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/022756/stampati?ts=FI', 1, 'glucophage metformina cloridrato a10ba02 biguanide antidiabetico compresse rivestite con film'),
 (5, 'ZIMOX', 'compresse', 'amoxicillina triidrato', 'J01CA04', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/023813/stampati?ts=RCP', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/023813/stampati?ts=FI', 1, 'zimox amoxicillina triidrato j01ca04 penicillina antibiotico compresse'),
 (6, 'ZIMOX', 'granulato per sospensione orale', 'amoxicillina triidrato', 'J01CA04', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/023813/stampati?ts=RCP', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/023813/stampati?ts=FI', 1, 'zimox amoxicillina triidrato j01ca04 penicillina antibiotico granulato per sospensione orale'),
 (7, 'BRUFEN', 'compresse rivestite con film', 'ibuprofene', 'M01AE01', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/023186/stampati?ts=RCP', 'https://api.aifa.gov.it/aifa-bdf-eif-be/1.0.0/farmaci/023186/stampati?ts=FI', 1, 'brufen ibuprofene m01ae01 fans antinfiammatorio compresse rivestite con film');

INSERT INTO packages VALUES
 (1, '012739013', '5 mg compresse, 30 compresse divisibili'),
 (2, '024840074', '100 mg compresse gastroresistenti, 30 compresse'),
 (3, '027015029', '5 mg compresse, 28 compresse divisibili'),
 (3, '027015068', '10 mg compresse, 28 compresse divisibili'),
 (4, '022756016', '500 mg compresse rivestite con film, 50 compresse'),
 (4, '022756042', '850 mg compresse rivestite con film, 30 compresse'),
 (4, '022756093', '1000 mg compresse rivestite con film, 60 compresse'),
 (5, '023813120', '1 g compresse, 12 compresse'),
 (6, '023813017', '250 mg/5 ml granulato per sospensione orale, flacone da 100 ml'),
 (7, '023186069', '600 mg compresse rivestite con film, 30 compresse');

INSERT INTO medicine_names VALUES
 ('COUMADIN', 'coumadin'), ('COUMADIN', 'warfarin'), ('CARDIOASPIRIN', 'cardioaspirin'),
 ('CARDIOASPIRIN', 'acido acetilsalicilico'), ('CARDIOASPIRIN', 'aspirina'), ('TRIATEC', 'triatec'),
 ('TRIATEC', 'ramipril'), ('GLUCOPHAGE', 'glucophage'), ('GLUCOPHAGE', 'metformina'),
 ('ZIMOX', 'zimox'), ('ZIMOX', 'amoxicillina'), ('BRUFEN', 'brufen'), ('BRUFEN', 'ibuprofene');

INSERT INTO ingredients VALUES
 (1, 'Warfarin sodico', 'warfarin'), (2, 'Acido acetilsalicilico', 'acido acetilsalicilico'),
 (3, 'Ramipril', 'ramipril'), (4, 'Metformina cloridrato', 'metformina'),
 (5, 'Amoxicillina triidrato', 'amoxicillina'), (6, 'Amoxicillina triidrato', 'amoxicillina'),
 (7, 'Ibuprofene', 'ibuprofene');

INSERT INTO rules VALUES
 ('warfarin', 'acido acetilsalicilico', 'NHS · Warfarin', 'Warfarin e acido acetilsalicilico insieme aumentano il rischio di sanguinamento, anche gastrointestinale: associare solo con indicazione specifica e stretto controllo.', 'https://www.nhs.uk/medicines/warfarin/'),
 ('warfarin', 'ibuprofene', 'NHS · Warfarin', 'Gli antinfiammatori non steroidei come l’ibuprofene aumentano il rischio di sanguinamento in chi assume warfarin: preferire il paracetamolo.', 'https://www.nhs.uk/medicines/warfarin/'),
 ('ramipril', 'ibuprofene', 'NHS · Ramipril', 'L’ibuprofene può ridurre l’effetto antipertensivo del ramipril e, insieme, peggiorare la funzione renale e aumentare il potassio.', 'https://www.nhs.uk/medicines/ramipril/');

INSERT INTO icd VALUES
 ('D', '250', '250', 'Diabete mellito', 1, '250 diabete mellito'),
 ('D', '25000', '250.00', 'Diabete mellito senza menzione di complicazioni, tipo II o non specificato, non definito se scompensato', 0, '250 00 25000 diabete mellito senza menzione di complicazioni tipo ii o non specificato non definito se scompensato'),
 ('D', '401', '401', 'Ipertensione essenziale', 1, '401 ipertensione essenziale'),
 ('D', '4019', '401.9', 'Ipertensione essenziale non specificata', 0, '401 9 4019 ipertensione essenziale non specificata'),
 ('D', '42731', '427.31', 'Fibrillazione atriale', 0, '427 31 42731 fibrillazione atriale'),
 ('D', '4280', '428.0', 'Insufficienza cardiaca congestizia non specificata', 0, '428 0 4280 insufficienza cardiaca congestizia non specificata scompenso'),
 ('D', '486', '486', 'Polmonite, agente non specificato', 0, '486 polmonite agente non specificato'),
 ('D', '53081', '530.81', 'Reflusso esofageo', 0, '530 81 53081 reflusso esofageo'),
 ('P', '4523', '45.23', 'Colonscopia', 0, '45 23 4523 colonscopia'),
 ('P', '8952', '89.52', 'Elettrocardiogramma', 0, '89 52 8952 elettrocardiogramma'),
 ('P', '4701', '47.01', 'Appendicectomia laparoscopica', 0, '47 01 4701 appendicectomia laparoscopica');

INSERT INTO icd_lookup VALUES
 ('D', '4019', 'pressione alta', 'Sinonimo: pressione alta', 0),
 ('D', '4019', 'ipertensione arteriosa', 'Sinonimo: ipertensione arteriosa', 0),
 ('D', '25000', 'diabete tipo 2', 'Sinonimo: diabete di tipo 2', 0),
 ('D', '4280', 'scompenso cardiaco', 'Sinonimo: scompenso cardiaco', 0),
 ('D', '53081', 'malattia da reflusso gastroesofageo', 'Sinonimo: MRGE', 0),
 ('P', '8952', 'ecg', 'Sinonimo: ECG', 0),
 ('P', '4523', 'colonscopia totale', 'Con endoscopio flessibile', 1);
