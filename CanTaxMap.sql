DELETE FROM Taxonomy.Taxonomy;
DELETE FROM Taxonomy.Category;
DELETE FROM Taxonomy.Attribute;
DELETE FROM Taxonomy.AttributeRange;
DELETE FROM Taxonomy.Enumeration;
DELETE FROM Taxonomy.CategoryMapping;
DELETE FROM Taxonomy.CategoryAttributeMapping;
DELETE FROM Taxonomy.Variation;
INSERT INTO Taxonomy.Taxonomy (id, description) VALUES ('adsk','Autodesk Canonical Taxonomy');
INSERT INTO Taxonomy.Category (id, label_, scheme, term) VALUES ('adsk.1','Fasteners','adsk','Fasteners');
INSERT INTO Taxonomy.Category (id, label_, scheme, term) VALUES ('adsk.1.1','Bolts','adsk','Fasteners.Bolts');
INSERT INTO Taxonomy.Category (id, label_, scheme, term) VALUES ('adsk.1.2','Screws','adsk','Fasteners.Screws');
INSERT INTO Taxonomy.Category (id, label_, scheme, term) VALUES ('adsk.2','Valves','adsk','Valves');
-- ---------------------------------------------
INSERT INTO Taxonomy.Attribute (id, name, categoryid, scheme, measurement, unit, enumeration, filter) VALUES ('adsk.1@length', 'length', 'adsk.1','adsk','length','','',1);
INSERT INTO Taxonomy.AttributeRange (id, min_, max_) VALUES ('adsk.1@length','0','0.05');
INSERT INTO Taxonomy.AttributeRange (id, min_, max_) VALUES ('adsk.1@length','0.05','1');
INSERT INTO Taxonomy.Attribute (id, name, categoryid, scheme, measurement, unit, enumeration, filter) VALUES ('adsk.1@material', 'material', 'adsk.1','adsk','','','',1);
-- ---------------------------------------------
INSERT INTO Taxonomy.Taxonomy (id, description) VALUES ('adsk:test','Test');
INSERT INTO Taxonomy.Category (id, label_, scheme, term) VALUES ('adsk:test.10','Hardware','adsk:test','hardware');
INSERT INTO Taxonomy.Category (id, label_, scheme, term) VALUES ('adsk:test.10.1','Hex bolts','adsk:test','hexbolts');
INSERT INTO Taxonomy.Category (id, label_, scheme, term) VALUES ('adsk:test.20','Plumbing','adsk:test','plumbing');
-- ---------------------------------------------
INSERT INTO Taxonomy.CategoryMapping (mappedid, categoryid, scheme) VALUES ('adsk.1','adsk:test.10','adsk:test');
INSERT INTO Taxonomy.CategoryMapping (mappedid, categoryid, scheme) VALUES ('adsk.1.1','adsk:test.10.1','adsk:test');
INSERT INTO Taxonomy.CategoryMapping (mappedid, categoryid, scheme) VALUES ('adsk.2','adsk:test.20','adsk:test');
-- ---------------------------------------------
