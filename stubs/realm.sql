-- Sample realm rows, loaded by the JBoss stand-in at start: one component, served by standin.ComponentServer, and one administrator role.
INSERT INTO Component (name, baseURL, statusId) VALUES ('EPG', 'http://localhost:18089/', 2);
INSERT INTO Role (name, administrator) VALUES ('Administrator', TRUE);
