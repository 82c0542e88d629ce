-- Stand-in schema: the plainest tables that DbUtil, the label items and SplitRxUtil read.
-- stubs/start-hosts.sh builds it in every "dosis" database and in "splitrx".

-- The external label printers.
CREATE TABLE printers (
    printer_name text PRIMARY KEY,
    cups_printer_name text NOT NULL,
    printer_type text,                        -- may be unset; 'Cognitive' printers get their label images turned
    printer_purpose text NOT NULL DEFAULT ''  -- a 'Canister Printer' gets the script test label
);

-- An order, with the text that its labels show.
CREATE TABLE interface_orders (
    interface_order_view_id integer PRIMARY KEY,
    rx_number text NOT NULL DEFAULT '',
    patient_last_name text NOT NULL DEFAULT '',
    patient_first_name text NOT NULL DEFAULT '',
    drug_name text NOT NULL DEFAULT '',
    directions text NOT NULL DEFAULT '',
    fill_date date NOT NULL DEFAULT current_date,
    num_labels integer NOT NULL DEFAULT 1,
    package_qty integer NOT NULL DEFAULT 0,
    request_per_card text NOT NULL DEFAULT 'False'
);

-- An order's cards by instance, 1 to num_labels.
CREATE TABLE order_cards (
    interface_order_view_id integer NOT NULL REFERENCES interface_orders,
    card_instance integer NOT NULL,
    card_quantity integer NOT NULL DEFAULT 0,
    PRIMARY KEY (interface_order_view_id, card_instance)
);

-- A filled card: its order, and which of the order's cards it is.
CREATE TABLE cards (
    card_view_id integer PRIMARY KEY,
    interface_order_view_id integer NOT NULL REFERENCES interface_orders,
    fill_package_instance integer NOT NULL DEFAULT 0
);

CREATE TABLE canisters (
    canister_view_id integer PRIMARY KEY,
    canister_number text NOT NULL DEFAULT '',
    drug_name text NOT NULL DEFAULT '',
    ndc text NOT NULL DEFAULT '',
    quantity integer NOT NULL DEFAULT 0
);

CREATE TABLE label_queue (
    label_queue_id serial PRIMARY KEY,
    -- 1 script (card_view_id 0: the order's), 2 shelf, 3 replenishment, 4 canister,
    -- 6 interface order, 7 return to shelf
    label_type integer NOT NULL,
    printer_name text NOT NULL,
    card_view_id integer NOT NULL DEFAULT 0,
    canister_view_id integer NOT NULL DEFAULT 0,
    interface_order_view_id integer NOT NULL DEFAULT 0,
    card_number integer NOT NULL DEFAULT 0,  -- label type 6: only this card of the order; 0: all
    -- 0 queued, 1 requeued after a failed print, 4 cancelled (its printer missing past five
    -- minutes), 7 batch item that could not print
    status integer NOT NULL DEFAULT 0,
    batch_sort integer,  -- set on a sorted batch's rows, printed in this order on NOTIFY processbatch
    label_timestamp timestamp NOT NULL DEFAULT now()
);

-- splitrx: the machines served, each with its own "dosis" database at ip_address:db_port.
CREATE TABLE machines (
    machine_name text PRIMARY KEY,
    ip_address text NOT NULL,
    db_port integer NOT NULL DEFAULT 5432,
    active text NOT NULL DEFAULT 'TRUE',
    db_connection_status text NOT NULL DEFAULT '0'  -- 1 not connected, 2 connected
);
