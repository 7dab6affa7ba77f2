-- Stand-in for the operator's server (stubs/): its tables and the drivers who can log in.
CREATE TABLE driver(taxi_regno VARCHAR PRIMARY KEY, password VARCHAR, taxi_mobile VARCHAR, taxi_drivername VARCHAR,
    taxi_stand VARCHAR, taxi_standname VARCHAR, taxi_name VARCHAR, taxi_type VARCHAR, taxi_upi VARCHAR);
INSERT INTO driver VALUES('AB12CD3456', 'pass1234', '9800000001', 'Ravi Kumar', 'ST01', 'Central Station', 'Swift', 'Sedan', 'ravi@upi');
INSERT INTO driver VALUES('KL07XY0001', 'secret99', '9800000002', 'Anil Das', 'ST02', 'Airport', 'Innova', 'SUV', '');
CREATE TABLE taxi_payment(taxi_regno VARCHAR, paytime VARCHAR, source VARCHAR, destination VARCHAR, amount VARCHAR,
    remark VARCHAR, localid VARCHAR, referancenumber VARCHAR);
