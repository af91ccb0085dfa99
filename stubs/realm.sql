INSERT INTO Component (name, baseURL, statusId) VALUES ('EPG', 'http://localhost:18089/', 2);
INSERT INTO Role (name, administrator) VALUES ('Administrator', TRUE);
